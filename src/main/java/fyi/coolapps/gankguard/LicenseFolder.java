package fyi.coolapps.gankguard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Where the licenses are kept: a hidden <code>.coolapps/</code> folder in the server's
 * folder (the parent of <code>plugins/</code>), with one subfolder per plugin. It is outside
 * the worlds and outside the plugins' own folders, so resetting the world, or deleting a
 * plugin's folder, does not take the license away. Each subfolder also holds a copy of the
 * license key in a properties file.
 */
final class LicenseFolder {
    static final String SHARED = ".coolapps";
    static final String KEY_FILE = "license-key.properties";
    static final String README = "README.txt";

    private LicenseFolder() {
    }

    /**
     * The plugin's subfolder in the shared folder, which sits in the server's folder, or in
     * the nearest parent there is.
     */
    static File of(File dataFolder, String id) {
        // Each missing parent falls back one level: for /srv/mc/plugins/GankGuard the base is
        // /srv/mc, giving /srv/mc/.coolapps/<id>. A data folder at the root of the file system
        // uses the root itself, or the folder itself when it has no parent.
        File own = dataFolder.getAbsoluteFile();
        File plugins = own.getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        File base = server != null ? server : plugins != null ? plugins : own;
        return new File(new File(base, SHARED), id);
    }

    /**
     * Creates the folder and moves there the given files that the plugin has in its own
     * folder and the shared folder does not have yet. The old copies are deleted.
     *
     * @return the folder for the license files: the shared folder when it is writable, or
     * the plugin's own folder when not, with a warning in the log.
     */
    static File prepare(File dataFolder, String id, Logger log, String... names) {
        File home = of(dataFolder, id);
        List<File> copied = new ArrayList<>();
        try {
            if (!home.isDirectory() && !home.mkdirs()) {
                throw new IOException("it cannot be created");
            }
            // Whether the folder can be written is tested with an empty file before anything is
            // copied. A folder that exists but is read-only fails here, before any license file is
            // touched.
            File probe = new File(home, ".write-test");
            Files.write(probe.toPath(), new byte[0]);
            Files.delete(probe.toPath());
            // The note goes first: if it cannot be written, nothing is moved.
            readme(home.getParentFile());
            List<File> old = new ArrayList<>();
            for (String name : names) {
                File from = new File(dataFolder, name);
                File to = new File(home, name);
                // A file already in the shared folder is never overwritten, so the shared copy
                // wins over the one in the plugin's folder.
                if (!from.isFile() || to.exists()) {
                    continue;
                }
                // The files are copied, not moved, so every original is still in place until all
                // the copies have succeeded.
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                copied.add(to);
                old.add(from);
            }
            // Originals are deleted only after every copy is done. A failure midway leaves the
            // plugin's own folder complete.
            for (File f : old) {
                if (!f.delete()) {
                    // Could not be deleted now: removed when the JVM exits.
                    f.deleteOnExit();
                }
            }
            if (!copied.isEmpty()) {
                log.info("The license moved to " + shown(home)
                        + " in the server's folder, where a world reset does not reach it.");
            }
            return home;
        } catch (IOException | RuntimeException e) {
            // Undo the copies made so far: the license stays in the plugin's own folder.
            for (File f : copied) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            log.warning(shown(home) + " in the server's folder cannot be written (" + e.getMessage()
                    + "): the license stays in " + shown(dataFolder) + ", and deleting that folder takes it away.");
            return dataFolder;
        }
    }

    /** Whether it is the shared folder and not the plugin's own one. */
    static boolean shared(File home) {
        // Only the parent's name is checked: any folder whose parent is named .coolapps counts as
        // shared.
        File parent = home.getAbsoluteFile().getParentFile();
        return parent != null && SHARED.equals(parent.getName());
    }

    /** The folder as told in the logs: its parent's name and its own. */
    static String shown(File folder) {
        File f = folder.getAbsoluteFile();
        File parent = f.getParentFile();
        // For example, /srv/mc/.coolapps/gankguard is shown as ".coolapps/gankguard/".
        return (parent == null ? "" : parent.getName() + "/") + f.getName() + "/";
    }

    /** The saved copy of the license key: "" when there is none, when it cannot be read, or
     * when the folder is not the shared one. */
    static String savedKey(File home) {
        if (!shared(home)) {
            return "";
        }
        File f = new File(home, KEY_FILE);
        if (!f.isFile()) {
            return "";
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        return p.getProperty("key", "").trim();
    }

    /**
     * Updates the copy of the license key: saved when it is set, removed when it is emptied.
     * Written to a temporary file first and then moved in place.
     */
    static boolean saveKey(File home, String key, String configFile) {
        if (!shared(home)) {
            return true; // in the plugin's own folder there is no copy to keep
        }
        String k = key == null ? "" : key.trim();
        File f = new File(home, KEY_FILE);
        // Nothing is written when the copy already holds this key.
        if (k.equals(savedKey(home)) && (k.isEmpty() || f.isFile())) {
            return true;
        }
        if (k.isEmpty()) {
            // Succeeds when the file is deleted or was already absent. It fails only when the file
            // is still there.
            return f.delete() || !f.exists();
        }
        Properties p = new Properties();
        p.setProperty("key", k);
        // The temporary file sits beside the target, so a failed write leaves the previous copy as
        // it was.
        File tmp = new File(home, KEY_FILE + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "A copy of license.key in " + configFile + ". When the plugin"
                        + " writes that file anew (its folder was reset), the key goes back in it. \"license"
                        + " deactivate\" removes this copy.");
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            if (!tmp.delete()) {
                tmp.deleteOnExit();
            }
            return false;
        }
    }

    /** Writes a note explaining what the shared folder is, unless it is already there. */
    private static void readme(File shared) throws IOException {
        File f = new File(shared, README);
        // A note that is already there is never rewritten, so edits made to it are kept.
        if (f.exists()) {
            return;
        }
        String nl = System.lineSeparator();
        String text = String.join(nl,
                "Example Studio plugins (https://plugins.example/) keep their licenses here.",
                "",
                "Each plugin with a license key has its own folder: a copy of the key and what the",
                "store (Polar) last said about it, with this server's activation. It is outside the",
                "worlds and outside the plugins' own folders, so that resetting the world, or",
                "deleting a plugin's folder, does not take the license away: the plugin comes back",
                "with it, on the same activation.",
                "",
                "Keep this folder when you reset the server. To move a license to another server,",
                "run \"license deactivate\" on this one first. Deleting a plugin's folder here makes",
                "the plugin forget its license on this server, and its activation stays taken until",
                "you free it in Polar's customer portal.",
                "");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
