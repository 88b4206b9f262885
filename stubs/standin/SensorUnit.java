/*
 * Plain stand-in for the sensor unit (a device, not rebuilt). It is attached to the two streams of
 * an RFCOMM socket and runs on its own threads: it sends 100 monitor packages (command 53) a second
 * in the frame format that ReadUtils.ReadSignals decodes, holding a simulated stroke or revolution
 * for its device type, and answers the app's commands (four digits, payload, 0xFF). Every frame is
 * computed from the values below; none is canned.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorUnit {

    private static final int POWER_GRINDER = 7, OAR = 16, HEART_RATE = 120;
    private static final int CMD_OFFSET_VALUES = 23, CMD_MONITOR = 53, CMD_EEPROM = 90, CMD_RESPONSE = 126;
    private static final double TRANSFER_COEF = 100000;

    private final int deviceType;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Raw offsets of channels 1 to 4 (index 0 unused) sent in the offset-values package. */
    private final int[] offsets = {0, 100, 0, 100, 0};
    /** kFAa, kFAb, kFAc, kFBa, kFBb, kFBc, kLA, kLB as the offset-values package carries them. */
    private final double[] coefficients = {0, 0.5, 0, 0, 0.5, 0, 0.1, 0.1};
    /** The oar's EEPROM: coefficients at address 3 as command 0071 writes them. */
    private final byte[] eeprom = new byte[128];
    private volatile boolean running;
    private volatile Integer heldForce;
    private int sample;

    public SensorUnit(int deviceType, InputStream fromApp, OutputStream toApp) {
        this.deviceType = deviceType;
        this.fromApp = fromApp;
        this.toApp = toApp;
        writeEeprom(3, encodeOarCoefficients(0.5, -50, 0.1, 0.1, 500, 500));
    }

    public void start() {
        running = true;
        Thread streamer = new Thread("sensor-stream") {
            @Override
            public void run() {
                long next = System.nanoTime();
                while (running) {
                    try {
                        for (int i = 0; i < 5; i++) send(monitorPackage());
                        next += 50000000L;
                        long wait = (next - System.nanoTime()) / 1000000L;
                        if (wait > 0) Thread.sleep(wait);
                    } catch (IOException | InterruptedException e) {
                        running = false;
                    }
                }
                try {
                    toApp.close();
                } catch (IOException e) {
                    // the app's side is gone already
                }
            }
        };
        Thread listener = new Thread("sensor-commands") {
            @Override
            public void run() {
                List<Integer> frame = new ArrayList<Integer>();
                try {
                    int b;
                    while (running && (b = fromApp.read()) >= 0) {
                        if (b == 0xFF) {
                            handleCommand(frame);
                            frame.clear();
                        } else {
                            frame.add(b);
                        }
                    }
                } catch (IOException e) {
                    running = false;
                }
            }
        };
        streamer.setDaemon(true);
        listener.setDaemon(true);
        streamer.start();
        listener.start();
    }

    /** Stops sending; the streaming thread ends and closes its stream, so the app's link breaks. */
    public void stop() {
        running = false;
    }

    /** Holds the force channels at a steady raw value; null lets them follow the stroke again. */
    public void holdForce(Integer raw) {
        heldForce = raw;
    }

    /** The commands received so far, as their four digits ("0026"), in order. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    /** The oar's stored coefficients: A, B, angle 1, angle 2, zero angle 1, zero angle 2. */
    public double[] getOarCoefficients() {
        double[] c = new double[6];
        for (int i = 0; i < 4; i++) {
            int at = 3 + 5 * i;
            int v = (eeprom[at + 1] << 21) | (eeprom[at + 2] << 14) | (eeprom[at + 3] << 7) | eeprom[at + 4];
            c[i] = v / TRANSFER_COEF * (eeprom[at] == 1 ? -1 : 1);
        }
        c[4] = (eeprom[23] << 7) | eeprom[24];
        c[5] = (eeprom[25] << 7) | eeprom[26];
        return c;
    }

    private void handleCommand(List<Integer> frame) throws IOException {
        if (frame.size() < 4) return;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) digits.append(frame.get(i));
        String command = digits.toString();
        commands.add(command);
        List<Integer> payload = frame.subList(4, frame.size());
        if (command.equals("0026")) {
            send(new int[] {3, deviceType, CMD_RESPONSE});
        } else if (command.equals("0023")) {
            send(offsetValuesPackage());
        } else if (command.equals("0072") && payload.size() >= 4) {
            int start = (payload.get(0) << 7) | payload.get(1);
            int length = (payload.get(2) << 7) | payload.get(3);
            int[] p = new int[7 + length];
            p[0] = p.length;
            p[1] = deviceType;
            p[2] = CMD_EEPROM;
            p[3] = payload.get(0);
            p[4] = payload.get(1);
            p[5] = payload.get(2);
            p[6] = payload.get(3);
            for (int i = 0; i < length; i++) p[7 + i] = eeprom[start + i];
            send(p);
        } else if (command.equals("0071") && payload.size() > 2) {
            int start = (payload.get(0) << 7) | payload.get(1);
            byte[] data = new byte[payload.size() - 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (int) payload.get(2 + i);
            writeEeprom(start, data);
        }
    }

    private void writeEeprom(int start, byte[] data) {
        System.arraycopy(data, 0, eeprom, start, Math.min(data.length, eeprom.length - start));
    }

    /** The same layout that command 0071 carries after its address. */
    private static byte[] encodeOarCoefficients(double a, double b, double angle1, double angle2, int zero1, int zero2) {
        byte[] d = new byte[24];
        double[] c = {a, b, angle1, angle2};
        for (int i = 0; i < 4; i++) {
            int v = (int) Math.round(Math.abs(c[i]) * TRANSFER_COEF) & 0xFFFFFFF;
            d[5 * i] = (byte) (c[i] < 0 ? 1 : 0);
            d[5 * i + 1] = (byte) ((v >> 21) & 0x7F);
            d[5 * i + 2] = (byte) ((v >> 14) & 0x7F);
            d[5 * i + 3] = (byte) ((v >> 7) & 0x7F);
            d[5 * i + 4] = (byte) (v & 0x7F);
        }
        d[20] = (byte) ((zero1 >> 7) & 0x7F);
        d[21] = (byte) (zero1 & 0x7F);
        d[22] = (byte) ((zero2 >> 7) & 0x7F);
        d[23] = (byte) (zero2 & 0x7F);
        return d;
    }

    /** Command 23: offsets and coefficients at the places ReadUtils.setOffset reads, then a checksum. */
    private int[] offsetValuesPackage() {
        int[] p = new int[44];
        p[0] = p.length;
        p[1] = deviceType;
        p[2] = CMD_OFFSET_VALUES;
        putOffset(p, 3, offsets[1]);
        putCoefficient(p, 5, coefficients[2]);
        putCoefficient(p, 9, coefficients[1]);
        putCoefficient(p, 13, coefficients[0]);
        putOffset(p, 17, offsets[2]);
        putCoefficient(p, 19, coefficients[6]);
        putOffset(p, 23, offsets[3]);
        putCoefficient(p, 25, coefficients[5]);
        putCoefficient(p, 29, coefficients[4]);
        putCoefficient(p, 33, coefficients[3]);
        putOffset(p, 37, offsets[4]);
        putCoefficient(p, 39, coefficients[7]);
        int checksum = 0;
        for (int i = 0; i < 43; i++) checksum ^= p[i];
        p[43] = checksum & 0x7F;
        return p;
    }

    private static void putOffset(int[] p, int at, int value) {
        p[at] = (value >> 7) & 0x7F;
        p[at + 1] = value & 0x7F;
    }

    private static void putCoefficient(int[] p, int at, double value) {
        int v = (int) Math.round(Math.abs(value) * TRANSFER_COEF) & 0x7FFFFFF;
        p[at] = ((v >> 21) & 0x3F) | (value < 0 ? 0x40 : 0);
        p[at + 1] = (v >> 14) & 0x7F;
        p[at + 2] = (v >> 7) & 0x7F;
        p[at + 3] = v & 0x7F;
    }

    /** Command 53: channels 1 to 5 as their high seven bits, then three bytes of low bits. */
    private int[] monitorPackage() {
        int[] ch = channels(sample++);
        int[] p = new int[11];
        p[0] = p.length;
        p[1] = deviceType;
        p[2] = CMD_MONITOR;
        for (int n = 0; n < 5; n++) {
            int v = Math.max(0, Math.min(1023, ch[n]));
            p[3 + n] = v >> 3;
            for (int bit = 0; bit < 3; bit++) p[8 + bit] |= ((v >> bit) & 1) << n;
        }
        return p;
    }

    /** Raw channels 1 to 5 of one sample; channel 5 carries the heart rate as a period. */
    private int[] channels(int s) {
        int[] ch = new int[5];
        // The effort swells and fades over seven seconds, and the heart rate follows it.
        double effort = 1 + 0.25 * Math.sin(2 * Math.PI * s / 700);
        ch[4] = (int) Math.round(6000 / (HEART_RATE * (0.95 + 0.05 * effort)));
        if (deviceType == POWER_GRINDER) {
            int period = 80, at = s % period;
            ch[0] = 100 + (int) (300 * effort * Math.sin(Math.PI * at / period));
            ch[1] = at == 0 ? 1000 : 0;
            ch[2] = offsets[3];
            ch[3] = at == period / 2 ? 1000 : 0;
        } else if (deviceType == OAR) {
            double phase = 2 * Math.PI * (s % 150) / 150;
            ch[0] = 100 + (int) (400 * effort * Math.max(0, Math.sin(phase - Math.toRadians(51))));
            ch[1] = 500 + (int) (400 * Math.cos(phase));
            ch[2] = 500 + (int) (40 * Math.abs(Math.sin(phase)));
            ch[3] = 500 - (int) (40 * Math.abs(Math.sin(phase)));
        } else {
            double phase = 2 * Math.PI * (s % 120) / 120;
            ch[0] = offsets[1] + (int) (400 * effort * Math.max(0, Math.sin(phase)));
            ch[1] = 500 - (int) (300 * Math.cos(phase));
            ch[2] = offsets[3] + (int) (360 * effort * Math.max(0, -Math.sin(phase)));
            ch[3] = 500 + (int) (300 * Math.cos(phase));
        }
        Integer held = heldForce;
        if (held != null) {
            ch[0] = held;
            if (deviceType != OAR && deviceType != POWER_GRINDER) ch[2] = held;
        }
        return ch;
    }

    private void send(int[] frame) throws IOException {
        byte[] bytes = new byte[frame.length];
        bytes[0] = (byte) (0x80 | frame[0]);
        for (int i = 1; i < frame.length; i++) bytes[i] = (byte) (frame[i] & 0x7F);
        synchronized (toApp) {
            toApp.write(bytes);
            toApp.flush();
        }
    }
}
