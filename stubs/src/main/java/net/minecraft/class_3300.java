// Stand-in for Minecraft's ResourceManager (net.minecraft.resource.ResourceManager), for the build and the start example: the files under assets/ or data/ on the class path, by namespace and path.
package net.minecraft;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import java.util.jar.*;
import java.util.stream.Stream;

public interface class_3300 extends class_5912 {
    /** Every resource whose path starts with startingPath/ and whose id the predicate accepts, by id. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** The resources of one type found on a class loader's class path (folders and jars). */
    class ClassPath implements class_3300 {
        private final class_3264 type;
        private final ClassLoader loader;

        public ClassPath(class_3264 type, ClassLoader loader) {
            this.type = type;
            this.loader = loader;
        }

        public class_3264 getType() { return type; }

        @Override
        public Optional<class_3298> method_14486(class_2960 id) {
            String path = type.getDirectory() + "/" + id.method_12836() + "/" + id.method_12832();
            URL url = loader.getResource(path);
            return url == null ? Optional.empty() : Optional.of(new class_3298(packName(url), url::openStream));
        }

        @Override
        public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
            Map<class_2960, class_3298> found = new TreeMap<>(Comparator.comparing(class_2960::toString));
            String prefix = type.getDirectory() + "/";
            try {
                Enumeration<URL> roots = loader.getResources(type.getDirectory());
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    for (String entry : list(root, prefix)) {
                        // entry: <namespace>/<path>
                        int slash = entry.indexOf('/');
                        if (slash <= 0) continue;
                        String namespace = entry.substring(0, slash);
                        String path = entry.substring(slash + 1);
                        if (!path.startsWith(startingPath + "/")) continue;
                        class_2960 id = class_2960.method_12829(namespace + ":" + path);
                        // The first class-path root that has an id keeps it, and later roots are
                        // skipped for that id. The game's resource manager instead lets a
                        // higher-priority pack override the same id.
                        if (id == null || found.containsKey(id) || !allowedPathPredicate.test(id)) continue;
                        URL url = loader.getResource(prefix + entry);
                        if (url != null) found.put(id, new class_3298(packName(url), url::openStream));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return found;
        }

        /** The files below a root folder URL (a directory or a folder in a jar), as paths relative to it. */
        private static List<String> list(URL root, String prefix) throws IOException {
            List<String> out = new ArrayList<>();
            if ("file".equals(root.getProtocol())) {
                Path dir;
                try {
                    dir = Paths.get(root.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(p -> out.add(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) root.openConnection();
                try (JarFile jar = new JarFile(toPath(conn.getJarFileURL()).toFile())) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry e = en.nextElement();
                        if (!e.isDirectory() && e.getName().startsWith(prefix)) out.add(e.getName().substring(prefix.length()));
                    }
                }
            }
            return out;
        }

        private static Path toPath(URL url) throws IOException {
            try {
                return Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }

        /**
         * The pack name here is the resource's URL, cut before "!/" for a jar entry, so
         * jar:file:/m.jar!/assets/a gives jar:file:/m.jar. In the game it is the name of the
         * resource pack.
         */
        private static String packName(URL url) {
            String s = url.toString();
            int bang = s.indexOf("!/");
            return bang >= 0 ? s.substring(0, bang) : s;
        }
    }
}
