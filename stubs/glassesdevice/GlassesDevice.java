// Stand-in for the glasses (a device this machine lacks): answers the SDK with its own codec, from a small state it keeps.
package glassesdevice;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.GlassesUuidInfo;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;
import com.lanbevel.sxaiglasses.interceptor.parser.ICmdParser;
import com.lanbevel.sxaiglasses.looper.encoder.IEncoder;
import com.lanbevel.sxaiglasses.servers.bluetooth.reassembly.BlePacketReassembler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ixvelia.BtCmdParser;
import ixvelia.DefaultBtCmdParser;
import obdetia.BasicHeaderEncoder;
import obdetia.ExtendedHeaderEncoder;
import pritatix.HeaderUtil;
import uuid.UuidInfoResolver;

/**
 * Stand-in for the AI glasses, a device this machine lacks. It sits at the far end of the phone's
 * Bluetooth links (BLE GATT, SPP, COC): it cuts what arrives into packets, decodes them with the
 * SDK's own parsers and answers with the SDK's own encoders, on the link the command came on.
 * Answers come from the state it keeps: a value that was set is read back, fixed facts (versions,
 * serial number, battery...) are its settings. A subscription gets a push when the state it follows
 * changes (a photo taken, a recording finished, a touch, a wake word...). All work runs on the
 * device's own thread.
 */
public final class GlassesDevice implements Executor {
    /** Bytes the glasses send to the phone over one link. */
    public interface Link {
        void send(byte[] bytes);
    }

    public static final int BLE = 0, SPP = 1, COC = 2;
    static final byte[] OK = {0}, FAIL = {1};

    // settings: fixed facts of this pair of glasses
    public final String address = "5C:A1:0E:00:40:01";
    public final String serialNumber = "SXG401000001";
    public final int protocolVersion = 2;
    /** Service/write/notify UUIDs, SPP UUID and COC PSM: the SDK's defaults. */
    public final GlassesUuidInfo uuids = UuidInfoResolver.DEFAULT;
    final String[][] visibleWifi = {{"HomeWifi", "-45", "2"}, {"Office", "-70", "2"}};
    final String hotspotIp = "192.168.43.1", p2pIp = "192.168.49.1";

    /** State: the answer of each query, by its cmd id. */
    final Map<Integer, byte[]> values = new HashMap<>();
    final Map<String, String> savedWifi = new LinkedHashMap<>(), config = new HashMap<>(), appSwitches = new LinkedHashMap<>();
    final java.util.Set<String> appIcons = new java.util.HashSet<>();
    String wifi, streamUrl;
    boolean hotspot, recordingVideo, recordingAudio;
    int photos, videos, audios;

    final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "glasses");
        t.setDaemon(true);
        return t;
    });
    final Map<Integer, Link> links = new ConcurrentHashMap<>();
    final Map<Integer, BlePacketReassembler> cutters = new HashMap<>();
    final ICmdParser v1 = new BtCmdParser(), v2 = new DefaultBtCmdParser();

    /** Query -> set command pairs: a set stores its payload as the query's answer. */
    static final int[] SET_OF = {
            0x1002, 0x1003, 0x1004, 0x1005, 0x1006, 0x1007, 0x1027, 0x1026, 0x1029, 0x1028, 0x1031, 0x1030,
            0x1033, 0x1032, 0x1035, 0x1034, 0x1052, 0x1053, 0x1063, 0x1062, 0x1090, 0x1091, 0x10B6, 0x10B7,
            0x10BA, 0x10BB, 0x10BC, 0x10BD, 0x10BE, 0x10BF, 0x10D0, 0x10D1, 0x10D4, 0x10D3, 0x10D8, 0x10D7,
            0x10F0, 0x10F1, 0x10F6, 0x10F7, 0x1114, 0x1115, 0x1118, 0x1119, 0x2004, 0x2005, 0x3004, 0x3003,
            0x3006, 0x3005, 0x3024, 0x3023, 0x30C3, 0x30C4, 0x5000, 0x5001, 0x7007, 0x7008};

    public GlassesDevice() {
        reset();
    }

    /** Factory settings. */
    void reset() {
        values.clear();
        Object[] facts = {
                0x0000, "1.2.0", 0x0001, new byte[] {1, 2, 0}, 0x0002, 1, 0x0003, "G401", 0x0004, serialNumber,
                0x0007, address, 0x0008, 1, 0x0009, 1, 0x0010, 1, 0x0011, 80, 0x0012, 0, 0x0021, 0,
                0x0023, "pcm,16000/48000,16,1/2;opus,16000,16,1", 0x0025, "pcm,16000/44100/48000,16,2",
                0x1000, 1, 0x1002, 1, 0x1004, "SX Glasses", 0x1006, 0, 0x1015, "31", 0x1016, "8589934592",
                0x1019, "42", 0x1027, 0, 0x1029, 5, 0x1031, "30", 0x1033, "600", 0x1035, 0, 0x1037, "50,20,80",
                0x1052, 1, 0x1063, "0", 0x1090, 0, 0x10B6, 0, 0x10BA, 1, 0x10BC, 1, 0x10BE, 0, 0x10D0, 10,
                0x10D4, "8,6,8", 0x10D8, 0, 0x10F0, 3, 0x10F6, 3, 0x1114, 1, 0x1118, 1, 0x2004, 1, 0x3004, 0,
                0x3006, 0, 0x3024, 0, 0x30C3, 0, 0x5000, "", 0x7007, 1};
        for (int i = 0; i < facts.length; i += 2) {
            Object v = facts[i + 1];
            values.put((Integer) facts[i], v instanceof String ? utf((String) v) : v instanceof Integer ? new byte[] {(byte) (int) v} : (byte[]) v);
        }
        savedWifi.clear();
        config.clear();
        appSwitches.clear();
        wifi = null;
        hotspot = false;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** A link to the phone came up; on BLE the glasses tell their protocol version. */
    public void linkUp(int type, Link link) {
        execute(() -> {
            links.put(type, link);
            cutters.remove(type);
            if (type == BLE) {
                push(0x0019, new byte[] {(byte) protocolVersion});
            }
        });
    }

    public void linkDown(int type) {
        execute(() -> {
            links.remove(type);
            cutters.remove(type);
        });
    }

    /** Bytes from the phone: a GATT write or a piece of an SPP/COC stream. */
    public void receive(int type, byte[] bytes) {
        execute(() -> cutters.computeIfAbsent(type, t -> new BlePacketReassembler())
                .onDataReceived(bytes, packet -> handle(type, packet)));
    }

    /** The wearer touches the temple. */
    public void touch(int event) {
        execute(() -> push(0x1074, new byte[] {(byte) event}));
    }

    /** The wearer says the wake word. */
    public void wakeUp(int type) {
        execute(() -> push(0x4001, new byte[] {(byte) type}));
    }

    /** Advertising data: service data with the serial number and pair status, and the name. */
    public byte[] advertisement() {
        byte[] sn = utf(serialNumber + values.get(0x1000)[0]);
        byte[] name = utf("0" + str(values.get(0x1004)));
        UUID service = UUID.fromString(uuids.getServiceUuid());
        ByteBuffer ad = ByteBuffer.allocate(22 + sn.length + name.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) (17 + sn.length)).put((byte) 0x21)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).put(sn);
        ad.put((byte) (3 + name.length)).put((byte) 0x16).putShort((short) 0x2902).put(name);
        return ad.array();
    }

    void handle(int type, byte[] packet) {
        Cmd cmd = (HeaderUtil.readVersion(packet) == 1 ? v1 : v2).parserCmd(new ReceiveMsgData(address, type, packet));
        if (cmd != null) {
            byte[] answer = answer(cmd.getCmdId(), cmd.getData() == null ? new byte[0] : cmd.getData());
            send(type, cmd.getCmdId(), cmd.getVersion(), answer);
        }
    }

    void send(int type, int cmdId, int version, byte[] data) {
        Link link = links.get(type);
        if (link == null) {
            return;
        }
        IEncoder encoder = version == 1 ? new ExtendedHeaderEncoder() : new BasicHeaderEncoder();
        for (byte[] packet : encoder.encode(new Cmd(cmdId, data, type, address, version))) {
            link.send(packet);
        }
    }

    /** A message the glasses start, on BLE when it is up, else on another open link. */
    void push(int cmdId, byte[] data) {
        Integer type = links.containsKey(BLE) ? Integer.valueOf(BLE) : links.keySet().stream().findFirst().orElse(null);
        if (type != null) {
            send(type, cmdId, protocolVersion, data);
        }
    }

    /** Pushed after the answer to the command that caused it. */
    void later(int cmdId, byte[] data, long delayMs) {
        thread.schedule(() -> push(cmdId, data), delayMs, TimeUnit.MILLISECONDS);
    }

    byte[] answer(int id, byte[] data) {
        String text = str(data);
        switch (id) {
            case 0x0018: // factory reset; subscribers of 0x0018 get this answer too
                reset();
                return OK;
            case 0x0022: // network available
                return new byte[] {(byte) (wifi != null ? 1 : 0)};
            case 0x1001: // pairing record deleted: the glasses wait for a new pairing
                values.put(0x1000, new byte[] {0});
                later(0x6008, OK, 0);
                return OK;
            case 0x1036: // distance sensor calibrated at the given distance
                values.put(0x1037, utf((data[0] & 0xFF) + ",20,80"));
                return OK;
            case 0x1050: // hotspot info
                return utf(hotspot ? "{" + hotspotName() + ",2,false," + hotspotIp + "}" : "0");
            case 0x1051: // hotspot on/off
                hotspot = data[0] == 1;
                return utf(hotspot ? "{" + hotspotName() + "," + hotspotIp + "}" : "0");
            case 0x1053: // Wi-Fi on/off
                if (data[0] == 0) {
                    wifi = null;
                }
                break;
            case 0x1054: // connected network
                return utf(wifi == null ? "0" : wifi + ",2," + signal(wifi));
            case 0x1055:
                wifi = null;
                return OK;
            case 0x1056: { // visible networks
                StringBuilder json = new StringBuilder("[");
                for (String[] w : visibleWifi) {
                    json.append(json.length() > 1 ? "," : "").append("{\"a\":\"").append(w[0]).append("\",\"b\":\"").append(w[1])
                            .append(',').append(savedWifi.containsKey(w[0]) ? 1 : 0).append(',').append(w[0].equals(wifi) ? 1 : 0)
                            .append(',').append(w[2]).append("\"}");
                }
                return utf(json.append(']').toString());
            }
            case 0x1057: // connect a saved network
                if (!savedWifi.containsKey(text) || signal(text) == null || values.get(0x1052)[0] != 1) {
                    return FAIL;
                }
                wifi = text;
                return OK;
            case 0x1058: { // add a network and join it
                String[] ssidPwd = text.split(",", 2);
                savedWifi.put(ssidPwd[0], ssidPwd.length > 1 ? ssidPwd[1] : "");
                return answer(0x1057, utf(ssidPwd[0]));
            }
            case 0x105A:
                savedWifi.remove(text);
                if (text.equals(wifi)) {
                    wifi = null;
                }
                return OK;
            case 0x1066:
                return utf(p2pIp);
            case 0x10D2: { // volume up (1) or down (0): the first of "music,notification,call"
                String[] v = str(values.get(0x10D4)).split(",");
                int music = Math.max(0, Math.min(15, Integer.parseInt(v[0]) + (data[0] == 1 ? 1 : -1)));
                values.put(0x10D4, utf(music + "," + v[1] + "," + v[2]));
                return new byte[] {(byte) music};
            }
            case 0x3000: // take a picture
                photos++;
                later(0x3001, OK, 0);
                return OK;
            case 0x3020: // record a video of the set maximum duration
                if (recordingVideo) {
                    return FAIL;
                }
                recordingVideo = true;
                thread.schedule(() -> {
                    recordingVideo = false;
                    videos++;
                    push(0x3021, OK);
                }, values.get(0x10D0)[0], TimeUnit.SECONDS);
                return OK;
            case 0x3040: // audio recording start (1) or stop (0)
                if (recordingAudio && data[0] == 0) {
                    audios++;
                    later(0x3041, OK, 0);
                }
                recordingAudio = data[0] == 1;
                return OK;
            case 0x3002:
                photos = Math.max(0, photos - 1);
                return OK;
            case 0x3022:
                videos = Math.max(0, videos - 1);
                return OK;
            case 0x3042:
                audios = Math.max(0, audios - 1);
                return OK;
            case 0x3025:
                return new byte[] {(byte) (recordingVideo ? 1 : 0)};
            case 0x3043:
                return new byte[] {(byte) (recordingAudio ? 1 : 0)};
            case 0x3050: // streaming on/off
                streamUrl = data[0] == 1 ? "rtmp://" + p2pIp + "/live/" + serialNumber : null;
                return OK;
            case 0x3051:
                return utf(streamUrl == null ? "" : streamUrl);
            case 0x30C0: { // export all media: counts now, then one push per item
                int all = photos + videos + audios;
                for (int i = 0; i < all; i++) {
                    later(0x30C2, utf((i < photos ? "IMG_" : i < photos + videos ? "VID_" : "AUD_") + i), 0);
                }
                if (values.get(0x30C3)[0] == 1) {
                    photos = videos = audios = 0;
                }
                return utf(all + ";" + photos + ";" + videos + ";" + audios);
            }
            case 0x30C1:
                photos = videos = audios = 0;
                return OK;
            case 0x4004: // photo for the AI: a small JPEG-framed picture
                return new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
            case 0x4005: // AI audio: a short recording when started
                return data[0] == 1 ? new byte[] {0x4F, 0x67, 0x67, 0x53, 0, 0, 0, 0} : OK;
            case 0x2000: { // notice: idLen id titleLen title appNameLen appName ...
                int at = 1 + data[0];
                at += 1 + data[at];
                String app = new String(data, at + 1, data[at], StandardCharsets.UTF_8);
                if (appIcons.add(app)) {
                    later(0x2002, utf(app), 0); // the glasses ask for the icon of an app they do not know
                }
                return OK;
            }
            case 0x2002: // icon data: len name icon
                appIcons.add(new String(data, 1, data[0], StandardCharsets.UTF_8));
                return OK;
            case 0x2006:
                return utf(String.join(";", appSwitches.values()));
            case 0x2007:
                appSwitches.put(text.split(",", 2)[0], text);
                return OK;
            case 0x5003: { // account check against the stored user
                String[] user = str(values.get(0x5000)).split(",");
                return user.length > 1 && text.equals(user[0] + "," + user[1]) ? OK : FAIL;
            }
            case -1: // message transmission: the glasses answer in kind
                return data;
            case 0x6003: // connect classic Bluetooth to the phone
                later(0x6004, utf(address), 0);
                return OK;
            case 0x7000: // simulated event: unfold (30) / fold (31), put on (40) / take off (41)
                if (data[0] == 30 || data[0] == 31 || data[0] == 40 || data[0] == 41) {
                    int status = data[0] < 40 ? 0x0021 : 0x0002;
                    values.put(status, new byte[] {(byte) (data[0] % 2 == 0 ? 1 : 0)});
                    later(status, values.get(status), 0);
                }
                return OK;
            case 0x7001:
                return utf("battery=" + values.get(0x0011)[0] + ",wear=" + values.get(0x0002)[0] + ",wifi=" + (wifi != null)
                        + ",photos=" + photos + ",videos=" + videos + ",audios=" + audios);
            case 0x7003:
                return utf("glasses log: photos=" + photos + " videos=" + videos + " audios=" + audios + "\n");
            case 0x7004: // speed test block
                return new byte[1024];
            case 0x7005:
                return utf(text + "," + config.getOrDefault(text, ""));
            case 0x7006:
                config.put(text.split(",", 2)[0], text.contains(",") ? text.split(",", 2)[1] : "");
                return OK;
            default:
                break;
        }
        for (int i = 0; i < SET_OF.length; i += 2) {
            if (SET_OF[i + 1] == id) {
                values.put(SET_OF[i], data);
                return OK;
            }
        }
        byte[] value = values.get(id);
        return value != null ? value : OK;
    }

    /** The hotspot's "ssid,password" while it is on, else null: what the phone's Wi-Fi finds. */
    public String hotspot() {
        return hotspot ? hotspotName() : null;
    }

    String hotspotName() {
        String custom = str(values.get(0x1063));
        return custom.equals("0") ? "SXG-" + serialNumber.substring(serialNumber.length() - 4) + ",12345678" : custom;
    }

    String signal(String ssid) {
        for (String[] w : visibleWifi) {
            if (w[0].equals(ssid)) {
                return w[1];
            }
        }
        return null;
    }

    static byte[] utf(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
