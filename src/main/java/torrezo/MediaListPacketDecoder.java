/*
 * Decodes a media list packet body into media entries, reading records until fewer than 8 bytes
 * remain. Each record holds an id, a type byte, a timestamp and a length, then a length-prefixed
 * UTF-8 name and path, and an optional Base64 cover image. A present image is decoded and written
 * into the cover directory, and its path is stored on the entry; the write is skipped when the
 * resolved path falls outside that directory.
 */
package torrezo;

import android.util.Base64;

import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionMediaListPacket;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import transfer.TransmissionConfig;

public final class MediaListPacketDecoder implements PacketDecoder {
    @Override
    public Packet decode(ByteBuf buf) {
        ArrayList<MediaInfo> list = new ArrayList<>();
        // Only the first 8 bytes of a record are checked up front; Netty reads throw if later
        // fields run past the end of the buffer.
        while (buf.isReadable() && buf.readableBytes() >= 8) {
            long id = buf.readLong();
            byte type = buf.readByte();
            long ts = buf.readLong();
            long len = buf.readLong();

            // Name and path lengths are read as signed shorts, while the image length below is
            // unsigned and allows up to 65535 bytes.
            short nameLen = buf.readShort();
            byte[] nameBytes = new byte[nameLen];
            buf.readBytes(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);

            short pathLen = buf.readShort();
            byte[] pathBytes = new byte[pathLen];
            buf.readBytes(pathBytes);
            String path = new String(pathBytes, StandardCharsets.UTF_8);

            // Read base64 image
            String imagePath = "";
            int base64Len = buf.readUnsignedShort();
            if (base64Len > 0) {
                byte[] base64Bytes = new byte[base64Len];
                buf.readBytes(base64Bytes);
                String base64Image = new String(base64Bytes, StandardCharsets.UTF_8);

                // Construct output file path
                String imageName = name;
                // replace swaps every occurrence, so "a.mp4" becomes "a.jpg" and "x.pack" becomes
                // "x.jpg".
                if (name.endsWith("mp4")) {
                    imageName = name.replace("mp4", "jpg");
                }
                if (name.endsWith("pack")) {
                    imageName = name.replace("pack", "jpg");
                }
                // This path goes on the entry even when the file write below fails or is skipped.
                imagePath = TransmissionConfig.coverDir + File.separator + imageName;

                // Write base64 to file as image
                try {
                    if (!base64Image.isEmpty()) {
                        String filePath = imagePath;
                        if (filePath.endsWith(".pack")) {
                            filePath = filePath.replace(".pack", ".jpg");
                        }
                        File file = new File(filePath);
                        // The canonical comparison resolves ".." segments and links, so a name
                        // such as "../x.jpg" is refused and no file is written.
                        if (isInsideThumbnailDir(file)) {
                            // An existing file is deleted and then recreated by the stream below;
                            // a missing file is created first.
                            if (file.exists()) {
                                file.delete();
                            } else {
                                file.createNewFile();
                            }
                            byte[] imageData = Base64.decode(base64Image, Base64.DEFAULT);
                            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                                fos.write(imageData);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            MediaInfo media = new MediaInfo(id,name,path,ts,null,imagePath);
            media.setFileType(type);
            media.setFileLength(len);
            list.add(media);
        }
        return new TransmissionMediaListPacket(list);
    }

    private static boolean isInsideThumbnailDir(File file) throws IOException {
        // Appending the separator stops a sibling directory such as "covers2" from matching a base
        // named "covers".
        String base = new File(String.valueOf(TransmissionConfig.coverDir)).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
