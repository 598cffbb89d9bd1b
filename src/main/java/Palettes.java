/**
 * Holds constant integer tables with no methods; as interface fields they are static and final,
 * but array elements can still be changed. The palette and shadePalette series shrink from eight
 * entries to four, each shorter array dropping one entry of the one before: first the third entry,
 * then the second, then the first, then the third remaining. The accent series likewise runs from
 * four entries down to one. indexList, resourceIdsA and resourceIdsB have fifteen entries each.
 * resourceIdsC has eighteen, several of them zero.
 */
public interface Palettes {
   int[] fullPalette = new int[]{13882323, 4794489, 6041498, 6960563, 8341961, 5713297, 13882323, 5066575};
   int[] palette7 = new int[]{13882323, 4794489, 6960563, 8341961, 5713297, 13882323, 5066575};
   int[] palette6 = new int[]{13882323, 6960563, 8341961, 5713297, 13882323, 5066575};
   int[] palette5 = new int[]{6960563, 8341961, 5713297, 13882323, 5066575};
   int[] palette4 = new int[]{6960563, 8341961, 13882323, 5066575};
   int[] shadePalette8 = new int[]{10933973, 2453905, 3049384, 3189444, 7261412, 3049384, 10933973, 3232353};
   int[] shadePalette7 = new int[]{10933973, 2453905, 3189444, 7261412, 3049384, 10933973, 3232353};
   int[] shadePalette6 = new int[]{10933973, 3189444, 7261412, 3049384, 10933973, 3232353};
   int[] shadePalette5 = new int[]{3189444, 7261412, 3049384, 10933973, 3232353};
   int[] shadePalette4 = new int[]{3189444, 7261412, 10933973, 3232353};
   int[] accentPalette4 = new int[]{5131854, 7697268, 3289650, 2105376};
   int[] accentPalette3 = new int[]{5131854, 7697268, 3289650};
   int[] accentPalette2 = new int[]{7697268, 5131854};
   int[] accentPalette1 = new int[]{5131854};
   int[] indexList = new int[]{142, 143, 144, 145, 146, 147, 148, 243, 244, 245, 246, 344, 345, 346, 347};
   int[] resourceIdsA = new int[]{184549942, 184549949, 184549970, 184549758, 184549920, 184549763, 184549858, 184549755, 184549959, 184549775, 184549917, 184549974, 184549867, 184549757, 184549801};
   int[] resourceIdsB = new int[]{50332168, 50332092, 50332232, 50332202, 50332101, 50332055, 50332086, 50332248, 50332120, 50332108, 50332169, 50332038, 50332074, 50332191, 50332178};
   int[] resourceIdsC = new int[]{570360235, 570360378, 570360302, 0, 0, 0, 570360366, 570360404, 570360208, 570360182, 570360313, 570360279, 570360222, 570360245, 570360267, 570360312, 570360334, 0};
}
