// Build helper: copies the classes.jar content of every AAR in a folder into a class folder,
// since Maven puts no AAR on a class path. Usage: java UnpackAar.java AAR_DIR CLASS_DIR
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAar {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar == null) continue;
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        Path target = out.resolve(e.getName()).normalize();
                        if (e.isDirectory() || !target.startsWith(out)) continue;
                        Files.createDirectories(target.getParent());
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
