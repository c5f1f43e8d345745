// Stand-ins for the grinder's three serial devices, which these machines lack: the IO board, the Modbus RTU bus
// (dial drive 0x0A, top spindle 0x14, bottom spindle 0x15) and the QCI motor bus (heads @1 and @2, dresser @4).
// Not the real devices: each answers what the program sends it, written from the program's own code.
// Run by stubs/run.sh as: java stubs/Devices.java <io pty> <modbus pty> <qci pty> <ready file>
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Devices
{
    public static void main(String[] args) throws Exception
    {
        serve(args[0], Devices::ioBoard);
        serve(args[1], Devices::modbus);
        serve(args[2], Devices::qci);
        Files.writeString(Path.of(args[3]), "ready\n");
        Thread.currentThread().join();
    }

    // Reads a request until the line pauses for 2 ms, then writes the whole reply at once (or nothing)
    static void serve(String path, Function<byte[], byte[]> device) throws Exception
    {
        InputStream in = new FileInputStream(path);
        OutputStream out = new FileOutputStream(path);
        Thread t = new Thread(() -> {
            try
            {
                byte[] buf = new byte[4096];
                int len = 0;
                long last = 0;
                while (true)
                {
                    int n = in.available();
                    if (n > 0)
                    {
                        len += in.read(buf, len, Math.min(n, buf.length - len));
                        last = System.nanoTime();
                    }
                    else if (len > 0 && System.nanoTime() - last > 2_000_000)
                    {
                        byte[] reply = device.apply(java.util.Arrays.copyOf(buf, len));
                        len = 0;
                        if (reply != null && reply.length > 0)
                        {
                            out.write(reply);
                            out.flush();
                        }
                    }
                    else
                    {
                        Thread.sleep(0, 200_000);
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("Stand-in on " + path + " ended: " + e.getMessage());
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---------- IO board: <cmd>crc=<CRC32 of cmd>$$$ with cmd :IOPORTS or :SETIO=<n> ----------
    static int outPort = 0;

    static int crc32(String s)
    {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return (int) c.getValue();
    }

    // Answers each request in what arrived: two can come closer together than the pause that ends a read
    static byte[] ioBoard(byte[] req)
    {
        StringBuilder reply = new StringBuilder();
        for (String r : new String(req, StandardCharsets.UTF_8).split("\\$\\$\\$"))
        {
            int c = r.indexOf("crc=");
            if (c < 0)
                continue;
            String cmd = r.substring(0, c).trim();
            try
            {
                if (Integer.parseInt(r.substring(c + 4).trim()) != crc32(cmd))
                    continue;
                if (cmd.startsWith(":SETIO="))
                    outPort = Integer.parseInt(cmd.substring(7));
                else if (!cmd.equals(":IOPORTS"))
                    continue;
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            String body = "OUTPORT:" + outPort + ",INPORT:0,INPORT2:0,INPORT3:0";
            reply.append(body).append(",CRC:").append(crc32(body)).append("$$$");
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---------- Modbus RTU: functions 0x03 (read holding registers) and 0x06 (write single register) ----------
    static final Map<Integer, Map<Integer, Integer>> units = new HashMap<>(Map.of(0x0A, new HashMap<>(), 0x14, new HashMap<>(), 0x15, new HashMap<>()));

    static int crc16(byte[] b, int len)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++)
        {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    static int word(byte[] b, int i)
    {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    static byte[] modbus(byte[] req)
    {
        if (req.length != 8 || crc16(req, 6) != ((req[6] & 0xFF) | (req[7] & 0xFF) << 8))
            return null;
        Map<Integer, Integer> regs = units.get(req[0] & 0xFF);
        if (regs == null)
            return null;
        int reg = word(req, 2), value = word(req, 4);
        if (req[1] == 0x06)
        {
            regs.put(reg, value);
            return req;
        }
        // Any function other than 0x03 or 0x06 gets no reply in this stub, whereas a Modbus RTU
        // slave answers a function it does not support with an exception response: the function
        // code with its high bit set, followed by exception code 01.
        if (req[1] != 0x03)
            return null;
        // The register count is used as sent, with no range check. A read of 0 registers, or of
        // more than 125, gets a normal reply here, whereas Modbus requires exception code 03 for a
        // quantity outside 1 to 125.
        byte[] res = new byte[5 + 2 * value];
        res[0] = req[0];
        res[1] = 0x03;
        res[2] = (byte) (2 * value);
        for (int i = 0; i < value; i++)
        {
            int v = regs.getOrDefault(reg + i, 0);
            if (reg + i == 0x00C9) // output current: the set frequency in whole Hz while running
                v = regs.getOrDefault(0x0008, 0) == 10 ? regs.getOrDefault(0x03EC, 0) / 100 : 0;
            res[3 + 2 * i] = (byte) (v >> 8);
            res[4 + 2 * i] = (byte) v;
        }
        int crc = crc16(res, res.length - 2);
        res[res.length - 2] = (byte) crc;
        res[res.length - 1] = (byte) (crc >> 8);
        return res;
    }

    // ---------- QCI motors: "@<addr> <cmd> [args]" ----------
    static final double NATIVE_PER_CPS = 2013.2659;
    static final double DEFAULT_CPS = 80000;
    static final Map<String, Motor> motors = new HashMap<>(Map.of("1", new Motor(), "2", new Motor(), "4", new Motor()));

    static class Motor
    {
        final long[] reg = new long[128];
        final ArrayDeque<double[]> steps = new ArrayDeque<>(); // {distance, counts/s, stage} of each move still to run
        double from, to, cps;
        long startNanos;
        boolean moving;

        double cps(long nativeSpeed)
        {
            return nativeSpeed > 0 ? nativeSpeed / NATIVE_PER_CPS : DEFAULT_CPS;
        }

        // Brings the position up to now: moves run at their speed, one after another
        void update()
        {
            long now = System.nanoTime();
            while (moving)
            {
                double t = (now - startNanos) / 1e9, length = Math.abs(to - from);
                if (t * cps < length)
                {
                    reg[1] = Math.round(from + Math.signum(to - from) * t * cps);
                    return;
                }
                reg[1] = Math.round(to);
                moving = false;
                startNanos += (long) (length / cps * 1e9);
                next();
            }
        }

        void next()
        {
            double[] s = steps.poll();
            if (s == null)
                return;
            if (s[2] > 0)
                reg[33] = (long) s[2];
            from = reg[1];
            to = from + s[0];
            cps = s[1];
            reg[0] = reg[20] = Math.round(to);
            moving = true;
        }

        // Replaces whatever runs with these moves, started now
        void run(double[]... moves)
        {
            stop();
            steps.addAll(java.util.List.of(moves));
            startNanos = System.nanoTime();
            next();
        }

        void move(double distance, double cps)
        {
            run(new double[]{distance, cps, 0});
        }

        void stop()
        {
            update();
            steps.clear();
            moving = false;
        }

        void program(long number)
        {
            if (number == 800)
                move(-reg[1], DEFAULT_CPS);
            else if (number == 1400)
                move(reg[45], cps(reg[22]));
            else if (number == 1600)
                move(reg[46] - reg[1], cps(reg[22]));
            else if (number == 900)
                run(new double[]{reg[29], cps(reg[25]), 1}, new double[]{reg[30], cps(reg[26]), 2},
                        new double[]{reg[31], cps(reg[27]), 3}, new double[]{20, cps(reg[28]), 4},
                        new double[]{reg[32], DEFAULT_CPS, 4}, new double[]{0, DEFAULT_CPS, 5});
        }
    }

    static byte[] qci(byte[] req)
    {
        StringBuilder reply = new StringBuilder();
        for (String line : new String(req, StandardCharsets.US_ASCII).split("[\r\n]+"))
        {
            String[] w = line.trim().split("\\s+");
            Motor m = w[0].startsWith("@") ? motors.get(w[0].substring(1)) : null;
            if (m == null)
                continue;
            String addr = w[0].substring(1);
            synchronized (m)
            {
                m.update();
                if (w.length == 1)
                {
                    reply.append("# ").append(addr);
                    continue;
                }
                try
                {
                    long[] a = new long[w.length];
                    for (int i = 1; i < w.length; i++)
                        a[i] = Long.parseLong(w[i]);
                    int cmd = (int) a[1];
                    if (cmd == 12)
                    {
                        long v = a[2] == 76 ? (m.moving ? 1 : 0) : m.reg[(int) a[2]];
                        reply.append(String.format("# %s 000C %04X %04X\r\n", addr, (v >> 16) & 0xFFFF, v & 0xFFFF));
                        continue;
                    }
                    if (cmd == 11 && a[2] != 76)
                        m.reg[(int) a[2]] = a[3];
                    else if (cmd == 134)
                        m.move(a[2] - m.reg[1], m.cps(a[4]));
                    else if (cmd == 135)
                        m.move(a[2], m.cps(a[4]));
                    else if (cmd == 3)
                        m.stop();
                    else if (cmd == 146)
                        m.reg[0] = m.reg[1];
                    else if (cmd == 156)
                        m.program(a[2]);
                    reply.append("* ").append(addr).append("\r\n");
                }
                catch (RuntimeException e)
                {
                    reply.append("! ").append(addr).append("\r\n");
                }
            }
        }
        return reply.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
