import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.*;
import java.util.stream.Stream;

/**
 * Lowers the class-file major version of every .class under the given
 * directories to at most 61 (Java 17). eu.davidea:flexible-adapter 5.1.0 (the only
 * version on Maven Central) is compiled to Java 21 bytecode (major 65), which Java 17
 * refuses to load. Class files 61..65 have the same structure, and an Android library
 * cannot call Java 18+ APIs, so only the version number needs to change.
 * usage: java build/Retarget.java <dir>...
 */
public class Retarget {
    static final int MAX = 61;

    public static void main(String[] args) throws IOException {
        int changed = 0;
        for (String dir : args) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
                        if (f.length() < 8 || f.readInt() != 0xCAFEBABE) continue;
                        f.seek(6);
                        int major = f.readUnsignedShort();
                        if (major > MAX) { f.seek(6); f.writeShort(MAX); changed++; }
                    }
                }
            }
        }
        System.out.println("Retarget: " + changed + " class files lowered to major version " + MAX);
    }
}
