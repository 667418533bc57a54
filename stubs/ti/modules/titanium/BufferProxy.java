// Stand-in for the Titanium SDK (the host program, served by no registry): the script's buffer of
// bytes.
package ti.modules.titanium;

public class BufferProxy {

    private final byte[] buffer;

    public BufferProxy(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
