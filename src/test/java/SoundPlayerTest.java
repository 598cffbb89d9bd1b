import static org.junit.Assert.*;

import org.junit.Test;

/** The song clock's questions to SoundPlayer (Stage), in a JVM where no sound was prepared yet. */
public class SoundPlayerTest {

    @Test
    public void beforeAnySoundIsPreparedNoneIsReadyOrPlaying() {
        // No sound is prepared in this JVM, so it is neither ready nor past position 0.
        assertFalse(SoundPlayer.isReady(184549785));
        assertEquals(0L, SoundPlayer.getPosition(184549785));
    }
}
