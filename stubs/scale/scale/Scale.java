package scale;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import band.Peripheral;

/**
 * Stands in for the body-fat scale on the phone's Bluetooth LE, under Robolectric's Bluetooth shadows. It is not the
 * scale rebuilt: it plays the scale's side of the app's link (Peripheral's, on sub type 3) so that the app's own code
 * runs. Someone standing on it sees the weight on its display. It answers the device-info request with its device info
 * (the header naming the family it is paired with), the number of members it holds and the weigh-ins it kept; it keeps
 * the member list (16 bytes a member: kind (1 the visitor), type, id, weight range, gender, age, height) and the time
 * the app sends, and sends its members when asked. Pairing (the goal packet, data type 104): a code equal to the
 * weight on its display in tenths pairs it with the family the packet names; a wrong code is refused (status 1); the
 * family and visitor modes are taken for the family it is paired with. A paired scale gives each weigh-in to the
 * member whose weight range holds it (flag 0, with that member's gender, age and height, the BMI from the height, and
 * the body measures handed to it; weight alone with shoes on), in visitor mode to the visitor; one weigh-in several
 * members' ranges hold goes once for each of them (flag 1) for the app to ask whose it is; one nobody's range holds
 * goes as weight alone (flag 2) while the app is linked, or, kept while it was not, once for each member (flag 1).
 * Weigh-ins carry its clock (the app's local time since the app set it), each a second of its own (one person stands
 * on it at a time), and wait on the scale until the app ACKs them.
 */
public class Scale extends Peripheral {
    // what the app sent
    /** The family it is paired with; 0 before its first pairing. */
    public int family;
    public boolean visitorMode;
    /** The members, 16 bytes each, as the app sent them. */
    public final List<byte[]> members = new ArrayList<>();
    public String time;

    /** The weight on its display, kg. */
    private double shown;
    private long clockSeconds;
    private long clockSetAt;
    /** The second its last weigh-in was stood on: the next person stands on after that one stepped off. */
    private long lastAt;
    /** Weigh-ins not yet taken by the app, 32 bytes each. */
    private final List<byte[]> weighIns = new ArrayList<>();

    public Scale(String name, String address) {
        super(name, address, 3);
    }

    /** Someone steps on with shoes on: the scale weighs, but measures nothing else. */
    public void stepOn(double kg) {
        weigh(kg, null);
    }

    /**
     * Someone steps on barefoot: the weight, body fat and water (%), bone and muscle (kg), the visceral fat level and
     * the daily kcal the scale measures for that person.
     */
    public void stepOn(double kg, double fat, double water, double bone, double muscle, int visceralFat, int kcal) {
        weigh(kg, new double[]{fat, water, bone, muscle, visceralFat, kcal});
    }

    private void weigh(double kg, double[] body) {
        shown = kg;
        if (family == 0) {
            return; // before its pairing it only shows the weight
        }
        List<byte[]> whose = new ArrayList<>();
        for (byte[] m : members) {
            boolean visitor = m[0] == 1;
            if (visitorMode ? visitor : !visitor && getLe(m, 6, 2) <= kg * 10 && kg * 10 <= getLe(m, 8, 2)) {
                whose.add(m);
            }
        }
        if (visitorMode && whose.isEmpty()) {
            whose.add(null); // the visitor, without a profile
        }
        int flag = whose.size() == 1 ? 0 : 1;
        if (whose.isEmpty()) {
            if (isConnected()) {
                flag = 2;
                whose.add(null);
            } else {
                for (byte[] m : members) {
                    if (m[0] != 1) {
                        whose.add(m);
                    }
                }
            }
        }
        long at = clockSeconds == 0 ? 0
                : Math.max(lastAt + 1, clockSeconds + (System.currentTimeMillis() - clockSetAt) / 1000);
        lastAt = at;
        for (byte[] m : whose) {
            weighIns.add(record(flag, at, m, visitorMode && m == null ? 1 : 0, kg, m == null ? null : body));
        }
        if (isConnected()) {
            sendWeighIns();
            send();
        }
    }

    private static byte[] record(int flag, long at, byte[] member, int type, double kg, double[] body) {
        byte[] r = new byte[32];
        r[0] = (byte) flag;
        putLe(r, 1, at, 4);
        r[5] = (byte) type;
        Arrays.fill(r, 17, 30, (byte) 0xff);
        if (member != null) {
            r[5] = member[1];
            System.arraycopy(member, 2, r, 6, 4);
            System.arraycopy(member, 12, r, 12, 3);
        }
        int weight = (int) Math.round(kg * 10);
        r[15] = (byte) (weight >> 8 & 0x3f);
        r[16] = (byte) weight;
        if (body != null) {
            for (int i = 0; i < 4; i++) {
                putBe(r, 17 + 2 * i, (int) Math.round(body[i] * 10));
            }
            r[25] = (byte) body[4];
            putBe(r, 26, (int) body[5]);
        }
        int height = member == null ? 0 : member[14] & 0xff;
        if (height > 0) {
            putBe(r, 28, (int) Math.round(kg / (height / 100.0) / (height / 100.0) * 10));
        }
        return r;
    }

    private static void putBe(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /** The weigh-ins it keeps, a block each. */
    private void sendWeighIns() {
        while (!weighIns.isEmpty()) {
            queue(4, 1, 32, family, weighIns.remove(0));
        }
    }

    // ---- the app's blocks ----

    @Override
    protected int refusal(int cmd, int dataType, byte[] body) {
        if (cmd != 2 || dataType != 104) {
            return 0;
        }
        int target = getLe(body, 2, 4);
        if (body[0] == 1) {
            return shown > 0 && getLe(body, 6, 2) == Math.round(shown * 10) ? 0 : 1;
        }
        return target == family || target == 0 && body[0] == 0 ? 0 : 1;
    }

    @Override
    protected void take(int cmd, int dataType, byte[] body, byte[] header) {
        if (cmd == 4 && dataType == 2) {
            byte[] info = new byte[18];
            info[0] = 2; // a scale
            info[2] = 83;
            info[4] = '1';
            info[5] = '0';
            info[6] = '1';
            info[7] = '2';
            byte[] n = name.getBytes();
            System.arraycopy(n, 0, info, 8, Math.min(10, n.length));
            queue(2, 1, 18, family, info);
            byte[] count = new byte[4];
            putLe(count, 0, members.stream().filter(m -> m[0] != 1).count(), 4);
            queue(3, 1, 4, family, count);
            sendWeighIns();
            send();
        } else if (cmd == 4 && dataType == 102) {
            byte[] list = new byte[16 * members.size()];
            for (int i = 0; i < members.size(); i++) {
                System.arraycopy(members.get(i), 0, list, 16 * i, 16);
            }
            putLe(queue(102, members.size(), 16, family, list), 12, members.size(), 4);
            send();
        } else if (dataType == 102) {
            // all the family's members (the header gives the family's update count), or the visitor's profile alone
            List<byte[]> sent = new ArrayList<>();
            for (int i = 0; i + 16 <= body.length; i += 16) {
                sent.add(Arrays.copyOfRange(body, i, i + 16));
            }
            if (sent.stream().anyMatch(m -> m[0] != 1)) {
                members.removeIf(m -> m[0] != 1);
            }
            for (byte[] m : sent) {
                members.removeIf(old -> Arrays.equals(Arrays.copyOfRange(old, 1, 6), Arrays.copyOfRange(m, 1, 6)));
                members.add(m);
            }
        } else if (dataType == 103) {
            clockSeconds = LocalDateTime.of(2000 + body[0], body[1], body[2], body[4], body[5], body[6])
                    .toEpochSecond(ZoneOffset.UTC);
            clockSetAt = System.currentTimeMillis(); // it runs with the phone's clock, as the app reads it
            time = String.format("20%02d-%02d-%02d %02d:%02d:%02d", body[0], body[1], body[2], body[4], body[5], body[6]);
        } else if (dataType == 104) {
            if (body[0] == 1) {
                family = getLe(body, 2, 4);
            }
            visitorMode = body[0] == 0;
        }
    }
}
