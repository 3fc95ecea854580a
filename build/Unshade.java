import java.io.*;
import java.util.zip.*;

/**
 * Rewrites a Kotlin compiler-plugin jar built for kotlin-compiler-embeddable
 * (IntelliJ classes relocated to org.jetbrains.kotlin.com.intellij) so that it
 * runs inside kotlin-maven-plugin, which uses the plain kotlin-compiler
 * (com.intellij). Only the class files' constant pools change.
 * usage: java build/Unshade.java <in.jar> <out.jar>
 */
public class Unshade {
    static String map(String s) {
        return s.replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
    }

    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) b = rewrite(b);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }

    static byte[] rewrite(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length);
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(in.readInt());            // magic
        out.writeShort(in.readUnsignedShort()); // minor
        out.writeShort(in.readUnsignedShort()); // major
        int n = in.readUnsignedShort();
        out.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: out.writeUTF(map(in.readUTF())); break;                 // Utf8
                case 3: case 4: out.writeInt(in.readInt()); break;              // Integer, Float
                case 5: case 6: out.writeLong(in.readLong()); i++; break;       // Long, Double
                case 7: case 8: case 16: case 19: case 20:                      // Class, String, MethodType, Module, Package
                    out.writeShort(in.readUnsignedShort()); break;
                case 9: case 10: case 11: case 12: case 17: case 18:            // refs, NameAndType, (Invoke)Dynamic
                    out.writeInt(in.readInt()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break; // MethodHandle
                default: throw new IOException("unknown constant pool tag " + tag);
            }
        }
        in.transferTo(out); // the rest of the class file is unchanged
        return bo.toByteArray();
    }
}
