/*
 * Layer that plays a nested Animation inside its parent scene and enables it only while the
 * current key allows it. The nested Animation is built from the first key's id only, and it starts
 * disabled. On each parent refresh, activate() maps the parent clock onto the child clock, copies
 * the parent's offsets to the child and refreshes the child. paint() simply delegates to the
 * child.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SequenceLayer extends Widget {

    private Animation sequence;

    private int[] times;

    private byte[] ids;

    private boolean[] loops;


    public SequenceLayer(Animation scene, DataInputStream dis) throws IOException {
        super(scene, dis);
        int count = dis.readShort();
        times = new int[count];
        ids = new byte[count];
        loops = new boolean[count];
        for (int i = 0; i < count; i++) {
            times[i] = dis.readInt();
            ids[i] = dis.readByte();
            loops[i] = dis.readByte() != 0;
            if (sequence == null) {
                sequence = new Animation(ids[i]);
                sequence.setEnabled(false);
            }
        }
    }

    public final void activate(int frameTime) {
        super.activate(frameTime);
        if (sequence == null) {
            return;
        }
        if (!scene.enabled) {
            sequence.setEnabled(false);
            return;
        }
        locateIndices(frameTime, times);
        if (lowerIndex != -1 && loops[lowerIndex]) {
            sequence.setEnabled(true);
            // Child time is the time since the key began, wrapped by the parent duration and then
            // the child duration and capped at duration - 1; for example, a key at 200, parent
            // time 1700, parent duration 2000 and child duration 500 give 1500 and then 0.
            int t = (frameTime - times[lowerIndex]) % scene.duration;
            sequence.offsetX = scene.offsetX;
            sequence.offsetY = scene.offsetY;
            sequence.frameTime = Math.min(sequence.duration - 1, t % sequence.duration);
            sequence.refresh();
        } else {
            sequence.setEnabled(false);
        }
    }

    public final void paint(Graphics g) {
        if (sequence != null) {
            sequence.paint(g);
        }
    }
}
