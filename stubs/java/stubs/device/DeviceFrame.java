/*
 * Part of the stand-in for the diagnostic device (see DeviceStub): the device protocol's frame,
 * as the app's own code writes and reads it (UDPConnectToB / TcpConnectToH send,
 * ClassHardwareNetRule receive):
 *
 *   A5 5A | SEQ u16 | ID u8 | LEN u16 | BODY (LEN bytes) | CS      CS = (0 - sum of all earlier bytes) & 0xFF
 *
 * Multi-byte fields are big-endian. JDK only.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DeviceFrame {

    final int seq;
    final int id;
    final byte[] body;

    DeviceFrame(int seq, int id, byte[] body) {
        this.seq = seq;
        this.id = id;
        this.body = body;
    }

    /** The whole frame, header to checksum. */
    public static byte[] build(int seq, int id, byte[] body) {
        byte[] f = new byte[8 + body.length];
        f[0] = (byte) 0xA5;
        f[1] = (byte) 0x5A;
        f[2] = (byte) (seq >> 8);
        f[3] = (byte) seq;
        f[4] = (byte) id;
        f[5] = (byte) (body.length >> 8);
        f[6] = (byte) body.length;
        System.arraycopy(body, 0, f, 7, body.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) (0 - sum);
        return f;
    }

    /** One datagram = one frame; null when it is not a whole, valid frame. */
    static DeviceFrame parse(byte[] data, int size) {
        Reader r = new Reader();
        List<DeviceFrame> frames = r.feed(data, size);
        return frames.isEmpty() ? null : frames.get(0);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Stream side (TCP): bytes in, whole frames out. Bytes before an A5 5A and frames with a wrong
     * checksum are skipped; a partial frame waits for the next read.
     */
    static final class Reader {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        List<DeviceFrame> feed(byte[] data, int len) {
            pending.write(data, 0, len);
            byte[] buf = pending.toByteArray();
            List<DeviceFrame> out = new ArrayList<DeviceFrame>();
            int i = 0;
            while (i < buf.length) {
                if ((buf[i] & 0xFF) != 0xA5) {
                    i++;
                    continue;
                }
                if (i + 1 >= buf.length) {
                    break;
                }
                if ((buf[i + 1] & 0xFF) != 0x5A) {
                    i++;
                    continue;
                }
                if (i + 7 > buf.length) {
                    break;
                }
                int bodyLen = ((buf[i + 5] & 0xFF) << 8) | (buf[i + 6] & 0xFF);
                if (i + 8 + bodyLen > buf.length) {
                    break;
                }
                int sum = 0;
                for (int k = i; k < i + 8 + bodyLen; k++) {
                    sum += buf[k] & 0xFF;
                }
                if ((sum & 0xFF) != 0) {
                    i++;
                    continue;
                }
                int seq = ((buf[i + 2] & 0xFF) << 8) | (buf[i + 3] & 0xFF);
                out.add(new DeviceFrame(seq, buf[i + 4] & 0xFF, Arrays.copyOfRange(buf, i + 7, i + 7 + bodyLen)));
                i += 8 + bodyLen;
            }
            pending.reset();
            pending.write(buf, i, buf.length - i);
            return out;
        }
    }
}
