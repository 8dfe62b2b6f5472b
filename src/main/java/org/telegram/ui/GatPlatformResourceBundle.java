package org.telegram.ui;

import android.util.Base64;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Verifies signed resource bundles and installs them atomically on local storage. */
final class GatPlatformResourceBundle {
    private static final String PUBLIC_KEY = "";
    private static final long MAX_MANIFEST = 2L << 20;
    private static final long MAX_TOTAL = 256L << 20;
    private static final long MAX_ARCHIVE = 128L << 20;
    private static final long MAX_FILE = 16L << 20;

    private final File root;
    private final PublicKey publicKey;

    GatPlatformResourceBundle(File filesDir) throws Exception {
        this(new File(filesDir, StringDecoder._se_v1("").intern()),
                KeyFactory.getInstance(StringDecoder._se_v1("").intern())
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(StringDecoder._se_v1("").intern(), Base64.DEFAULT))));
    }

    GatPlatformResourceBundle(File root, PublicKey publicKey) {
        this.root = root;
        this.publicKey = publicKey;
    }

    Snapshot cached(String manifestUrl, String ssoOrigin, Cancellation cancellation) throws Exception {
        String manifest = origin(manifestUrl);
        File base = new File(root, hash(origin(ssoOrigin).getBytes(StandardCharsets.UTF_8)));
        synchronized (ACTIVATION_LOCK) {
            cancellation.check();
            File active = new File(base, StringDecoder._se_v1("").intern());
            if (!active.isFile()) return null;
            Manifest parsed = new Manifest(readFile(active, MAX_MANIFEST), publicKey);
            File directory = new File(base, parsed.id);
            if (!verifyInstalled(directory, parsed, cancellation, false)) return null;
            return new Snapshot(manifest, parsed, directory, false);
        }
    }

    Snapshot prepare(String url, Cancellation cancellation, Progress progress) throws Exception {
        return prepare(url, url, cancellation, progress);
    }

    Snapshot prepare(String manifestUrl, String ssoOrigin, Cancellation cancellation, Progress progress) throws Exception {
        String sso = origin(ssoOrigin);
        String manifest = origin(manifestUrl);
        cancellation.check();
        progress.changed(StringDecoder._se_v1("").intern(), 0, 0);
        ByteArrayOutputStream buffered = new ByteArrayOutputStream();
        download(manifest + StringDecoder._se_v1("").intern(),
                buffered, MAX_MANIFEST, -1, cancellation, null);
        Manifest parsed = new Manifest(buffered.toByteArray(), publicKey);
        File base = new File(root, hash(sso.getBytes(StandardCharsets.UTF_8)));
        if (!base.isDirectory() && !base.mkdirs())
            throw new IOException(StringDecoder._se_v1("").intern());
        checkSequence(base, parsed);
        File directory = new File(base, parsed.id);
        if (verifyInstalled(directory, parsed, cancellation)) {
            activate(base, parsed, cancellation);
            return new Snapshot(manifest, parsed, directory);
        }

        String token = UUID.randomUUID().toString();
        File archive = new File(base, token + StringDecoder._se_v1("").intern());
        File staged = new File(base, token + StringDecoder._se_v1("").intern());
        try {
            progress.changed(StringDecoder._se_v1("").intern(), 0, parsed.archiveBytes);
            try (FileOutputStream out = new FileOutputStream(archive)) {
                download(manifest + parsed.archivePath, out, parsed.archiveBytes, parsed.archiveBytes, cancellation, progress);
                out.getFD().sync();
            }
            cancellation.check();
            progress.changed(StringDecoder._se_v1("").intern(), 0, 0);
            if (!hash(archive, cancellation).equals(parsed.archiveHash))
                throw new IOException(StringDecoder._se_v1("").intern());

            extract(archive, staged, parsed, cancellation);
            writeSynced(new File(staged, StringDecoder._se_v1("").intern()), parsed.envelope);
            cancellation.check();
            synchronized (ACTIVATION_LOCK) {
                checkSequence(base, parsed);
                if (directory.exists() && !verifyInstalled(directory, parsed, cancellation)) {
                    File corrupt = new File(base, token + StringDecoder._se_v1("").intern());
                    if (!directory.renameTo(corrupt))
                        throw new IOException(StringDecoder._se_v1("").intern());
                    if (!staged.renameTo(directory)) {
                        corrupt.renameTo(directory);
                        throw new IOException(StringDecoder._se_v1("").intern());
                    }
                    deleteTree(corrupt);
                } else if (!directory.exists() && !staged.renameTo(directory)) {
                    throw new IOException(StringDecoder._se_v1("").intern());
                }
                activate(base, parsed, cancellation);
            }
            return new Snapshot(manifest, parsed, directory);
        } finally {
            archive.delete();
            deleteTree(staged);
        }
    }

    private static final Object ACTIVATION_LOCK = new Object();

    static String origin(String value) throws Exception {
        URI uri = new URI(value);
        if (!StringDecoder._se_v1("").intern().equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443))
            throw new IOException(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern() + uri.getHost().toLowerCase(Locale.US);
    }

    static String manifestUrl(String ssoOrigin) throws Exception {
        return origin(ssoOrigin) + StringDecoder._se_v1("").intern();
    }

    static boolean isManifestLocation(String value) {
        try {
            URI uri = new URI(value);
            return value.equals(manifestUrl(value))
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String selectedSsoUrl(String url, String ssoOrigin, String targetOrigin) throws Exception {
        URI uri = new URI(url);
        if (!origin(url).equals(ssoOrigin) || !origin(targetOrigin).equals(targetOrigin)
                || (!StringDecoder._se_v1("").intern().equals(uri.getRawPath())
                    && !StringDecoder._se_v1("").intern().equals(uri.getRawPath()))
                || uri.getRawFragment() != null
                || uri.getRawQuery() == null
                || !uri.getRawQuery().matches(StringDecoder._se_v1("").intern()))
            throw new IOException(StringDecoder._se_v1("").intern());
        return targetOrigin + uri.getRawPath() + StringDecoder._se_v1("").intern() + uri.getRawQuery();
    }

    private void activate(File base, Manifest manifest, Cancellation cancellation) throws Exception {
        synchronized (ACTIVATION_LOCK) {
            cancellation.check();
            checkSequence(base, manifest);
            File pending = new File(base, UUID.randomUUID() + StringDecoder._se_v1("").intern());
            try {
                writeSynced(pending, manifest.envelope);
                cancellation.check();
                File active = new File(base, StringDecoder._se_v1("").intern());
                if (!pending.renameTo(active))
                    throw new IOException(StringDecoder._se_v1("").intern());
            } finally {
                pending.delete();
            }
        }
    }

    private void checkSequence(File base, Manifest candidate) throws Exception {
        File active = new File(base, StringDecoder._se_v1("").intern());
        if (!active.isFile()) return;
        Manifest current = new Manifest(readFile(active, MAX_MANIFEST), publicKey);
        if (candidate.sequence < current.sequence
                || (candidate.sequence == current.sequence && !candidate.id.equals(current.id)))
            throw new IOException(StringDecoder._se_v1("").intern());
    }

    private boolean verifyInstalled(File directory, Manifest manifest, Cancellation cancellation) throws Exception {
        return verifyInstalled(directory, manifest, cancellation, true);
    }

    private boolean verifyInstalled(File directory, Manifest manifest, Cancellation cancellation, boolean verifyFiles) throws Exception {
        if (!directory.isDirectory()) return false;
        File idFile = new File(directory, StringDecoder._se_v1("").intern());
        if (!idFile.isFile()) return false;
        try {
            Manifest installed = new Manifest(readFile(idFile, MAX_MANIFEST), publicKey);
            if (!installed.id.equals(manifest.id)) return false;
        } catch (Exception invalid) {
            return false;
        }
        File blobs = new File(directory, StringDecoder._se_v1("").intern());
        File[] actual = blobs.listFiles();
        if (actual == null || actual.length != manifest.blobs.size()) return false;
        for (Map.Entry<String, Long> expected : manifest.blobs.entrySet()) {
            cancellation.check();
            File file = new File(directory, StringDecoder._se_v1("").intern() + expected.getKey());
            if (!file.isFile() || file.length() != expected.getValue()) return false;
            if (verifyFiles && !hash(file, cancellation).equals(expected.getKey())) return false;
        }
        return true;
    }

    interface Progress {
        void changed(String phase, long done, long total);
    }

    static final class Cancellation {
        private final long deadline = System.nanoTime() + 15L * 60L * 1_000_000_000L;
        private volatile boolean cancelled;
        private volatile HttpsURLConnection connection;

        void cancel() {
            cancelled = true;
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException(StringDecoder._se_v1("").intern());
            if (System.nanoTime() > deadline)
                throw new IOException(StringDecoder._se_v1("").intern());
        }
    }

    private static void download(String url, OutputStream output, long limit, long expected,
                                 Cancellation cancellation, Progress progress) throws Exception {
        cancellation.check();
        HttpsURLConnection connection = (HttpsURLConnection) new URI(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        connection.setRequestProperty(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        cancellation.connection = connection;
        try {
            cancellation.check();
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK)
                throw new IOException(StringDecoder._se_v1("").intern() + code);
            long declared = connection.getContentLength();
            if (declared > limit || (expected >= 0 && declared >= 0 && declared != expected))
                throw new IOException(StringDecoder._se_v1("").intern());

            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[32768];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    cancellation.check();
                    done += read;
                    if (done > limit)
                        throw new IOException(StringDecoder._se_v1("").intern());
                    output.write(buffer, 0, read);
                    long now = System.nanoTime();
                    if (progress != null && (now - lastProgress > 100_000_000 || done == expected)) {
                        progress.changed(StringDecoder._se_v1("").intern(), done, expected);
                        lastProgress = now;
                    }
                }
            }
            if (expected >= 0 && done != expected)
                throw new IOException(StringDecoder._se_v1("").intern());
            cancellation.check();
        } finally {
            cancellation.connection = null;
            connection.disconnect();
        }
    }

    static void extract(File archive, File target, Manifest manifest, Cancellation cancellation) throws Exception {
        verifyZipDirectory(archive, manifest);
        if (!target.mkdir() || !new File(target, StringDecoder._se_v1("").intern()).mkdir())
            throw new IOException(StringDecoder._se_v1("").intern());
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[32768];
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                cancellation.check();
                String name = entry.getName();
                if (!name.matches(StringDecoder._se_v1("").intern()) || entry.isDirectory() || !seen.add(name))
                    throw new IOException(StringDecoder._se_v1("").intern());
                String hash = name.substring(6);
                Long expected = manifest.blobs.get(hash);
                if (expected == null)
                    throw new IOException(StringDecoder._se_v1("").intern());
                MessageDigest digest = MessageDigest.getInstance(StringDecoder._se_v1("").intern());
                long total = 0;
                try (FileOutputStream out = new FileOutputStream(new File(target, name))) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        cancellation.check();
                        total += read;
                        if (total > expected)
                            throw new IOException(StringDecoder._se_v1("").intern());
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                }
                if (total != expected || !hex(digest.digest()).equals(hash))
                    throw new IOException(StringDecoder._se_v1("").intern());
                input.closeEntry();
            }
        }
        if (seen.size() != manifest.blobs.size())
            throw new IOException(StringDecoder._se_v1("").intern());
    }

    private static void verifyZipDirectory(File archive, Manifest manifest) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, StringDecoder._se_v1("").intern())) {
            long size = file.length();
            if (size < 22 || size > MAX_ARCHIVE)
                throw new IOException(StringDecoder._se_v1("").intern());
            long endOfCentralDirectory = size - 22;
            file.seek(endOfCentralDirectory);
            byte[] end = new byte[22];
            file.readFully(end);
            if (u32(end, 0) != 0x06054b50L || u16(end, 4) != 0 || u16(end, 6) != 0
                    || u16(end, 20) != 0
                    || u16(end, 8) != u16(end, 10) || u16(end, 10) != manifest.blobs.size())
                throw new IOException(StringDecoder._se_v1("").intern());
            long directorySize = u32(end, 12);
            long directoryOffset = u32(end, 16);
            long directoryEnd = directoryOffset + directorySize;
            if (directoryEnd != endOfCentralDirectory)
                throw new IOException(StringDecoder._se_v1("").intern());

            file.seek(directoryOffset);
            Set<String> names = new HashSet<>();
            Set<Long> offsets = new HashSet<>();
            for (int index = 0; index < manifest.blobs.size(); index++) {
                byte[] header = new byte[46];
                file.readFully(header);
                int flags = u16(header, 8);
                int compression = u16(header, 10);
                int fileType = (int) ((u32(header, 38) >>> 16) & 0xF000L);
                int nameLength = u16(header, 28);
                int extraLength = u16(header, 30);
                int commentLength = u16(header, 32);
                long localOffset = u32(header, 42);
                if (u32(header, 0) != 0x02014b50L || (flags & ~(0x0008 | 0x0800)) != 0
                        || (compression != 0 && compression != 8)
                        || (fileType != 0 && fileType != 0x8000)
                        || u16(header, 34) != 0
                        || localOffset >= directoryOffset || !offsets.add(localOffset)
                        || nameLength != 70 || extraLength > 4096 || commentLength != 0)
                    throw new IOException(StringDecoder._se_v1("").intern());
                byte[] raw = new byte[nameLength];
                file.readFully(raw);
                String name = new String(raw, StandardCharsets.UTF_8);
                if (!name.matches(StringDecoder._se_v1("").intern()) || !names.add(name))
                    throw new IOException(StringDecoder._se_v1("").intern());
                Long expectedSize = manifest.blobs.get(name.substring(6));
                if (expectedSize == null || u32(header, 24) != expectedSize
                        || u32(header, 20) > MAX_ARCHIVE)
                    throw new IOException(StringDecoder._se_v1("").intern());
                file.seek(file.getFilePointer() + extraLength);
                if (file.getFilePointer() > directoryEnd)
                    throw new IOException(StringDecoder._se_v1("").intern());
            }
            if (file.getFilePointer() != directoryEnd)
                throw new IOException(StringDecoder._se_v1("").intern());
        }
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] data, int offset) {
        return u16(data, offset) | (((long) u16(data, offset + 2)) << 16);
    }

    private static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance(StringDecoder._se_v1("").intern()).digest(value));
    }

    private static String hash(File file, Cancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(StringDecoder._se_v1("").intern());
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (cancellation != null) cancellation.check();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] value) {
        char[] out = new char[value.length * 2];
        char[] table = StringDecoder._se_v1("").intern().toCharArray();
        for (int i = 0; i < value.length; i++) {
            int b = value[i];
            out[i * 2] = table[(b >>> 4) & 15];
            out[i * 2 + 1] = table[b & 15];
        }
        return new String(out);
    }

    static final class Snapshot {
        final String origin;
        final String id;
        final String version;
        final long sequence;
        final File directory;
        final Map<String, Resource> files;
        private final Set<String> unverifiedBlobs = new HashSet<>();

        Snapshot(String origin, Manifest manifest, File directory) {
            this(origin, manifest, directory, true);
        }

        Snapshot(String origin, Manifest manifest, File directory, boolean verified) {
            this.origin = origin;
            this.id = manifest.id;
            this.version = manifest.version;
            this.sequence = manifest.sequence;
            this.directory = directory;
            this.files = Collections.unmodifiableMap(manifest.files);
            if (!verified) unverifiedBlobs.addAll(manifest.blobs.keySet());
        }

        Resource find(String method, String requestUrl) {
            if (!StringDecoder._se_v1("").intern().equals(method)) return null;
            try {
                URI uri = new URI(requestUrl);
                if (!origin.equals(GatPlatformResourceBundle.origin(requestUrl))) return null;
                String path = uri.getPath();
                if (path == null || path.isEmpty()) path = StringDecoder._se_v1("").intern();
                if (!safeStaticPath(path)) return null;
                return files.get(path);
            } catch (Exception ignored) {
                return null;
            }
        }

        InputStream open(Resource resource) throws IOException {
            File file = new File(directory, StringDecoder._se_v1("").intern() + resource.blob);
            if (!file.isFile() || file.length() != resource.bytes)
                throw new IOException(StringDecoder._se_v1("").intern());
            synchronized (unverifiedBlobs) {
                if (unverifiedBlobs.contains(resource.blob)) {
                    try {
                        if (!hash(file, null).equals(resource.blob))
                            throw new IOException(StringDecoder._se_v1("").intern());
                    } catch (IOException failure) {
                        throw failure;
                    } catch (Exception failure) {
                        throw new IOException(StringDecoder._se_v1("").intern(), failure);
                    }
                    unverifiedBlobs.remove(resource.blob);
                }
            }
            return new FileInputStream(file);
        }
    }

    private static boolean safeStaticPath(String path) {
        String separator = StringDecoder._se_v1("").intern();
        String forbidden = StringDecoder._se_v1("").intern();
        if (path == null || !path.startsWith(separator)
                || path.startsWith(forbidden)
                || path.indexOf('\\') >= 0
                || path.indexOf('\u0000') >= 0
                || path.indexOf('?') >= 0
                || path.indexOf('#') >= 0
                || path.indexOf('%') >= 0
                || path.contains(forbidden)
                || path.length() > 1024)
            return false;
        for (int i = 0; i < path.length(); i++)
            if (path.charAt(i) < 32 || path.charAt(i) == 127) return false;
        for (String part : path.split(separator)) {
            if (StringDecoder._se_v1("").intern().equals(part)
                    || StringDecoder._se_v1("").intern().equals(part))
                return false;
        }
        String lower = path.toLowerCase(Locale.US);
        return !lower.equals(StringDecoder._se_v1("").intern())
                && !lower.startsWith(StringDecoder._se_v1("").intern())
                && !lower.equals(StringDecoder._se_v1("").intern())
                && !lower.startsWith(StringDecoder._se_v1("").intern())
                && !lower.startsWith(StringDecoder._se_v1("").intern())
                && !lower.startsWith(StringDecoder._se_v1("").intern())
                && !lower.startsWith(StringDecoder._se_v1("").intern());
    }

    static final class Manifest {
        final byte[] envelope;
        final String id;
        final String version;
        final long sequence;
        final String archivePath;
        final long archiveBytes;
        final String archiveHash;
        final Map<String, Resource> files = new HashMap<>();
        final Map<String, Long> blobs = new HashMap<>();

        Manifest(byte[] envelope, PublicKey publicKey) throws Exception {
            if (envelope.length == 0 || envelope.length > MAX_MANIFEST)
                throw new IOException("");
            this.envelope = envelope;
            JSONObject trust = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
            String algorithm = trust.getString("");
            if (!StringDecoder._se_v1("").intern().equals(algorithm))
                throw new IOException("");
            byte[] payload = Base64.decode(trust.getString(""), Base64.DEFAULT);
            Signature verifier = Signature.getInstance(StringDecoder._se_v1("").intern());
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(Base64.decode(trust.getString(""), Base64.DEFAULT)))
                throw new IOException("");
            id = hash(payload);

            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // This value must match a payload field and also names the required home resource.
            String homePath = StringDecoder._se_v1("").intern();
            if (strictLong(json, StringDecoder._se_v1("").intern(), 1, 1) != 1
                    || !StringDecoder._se_v1("").intern().equals(json.getString(""))
                    || !homePath.equals(json.getString("")))
                throw new IOException("");
            version = json.getString("");
            sequence = strictLong(json, StringDecoder._se_v1("").intern(), 1, Long.MAX_VALUE);
            if (!version.matches(StringDecoder._se_v1("").intern()))
                throw new IOException("");

            JSONObject archive = json.getJSONObject("");
            archivePath = archive.getString(StringDecoder._se_v1("").intern());
            if (!archivePath.matches(StringDecoder._se_v1("").intern()))
                throw new IOException("");
            archiveBytes = strictLong(archive, StringDecoder._se_v1("").intern(), 1, MAX_ARCHIVE);
            archiveHash = digestString(archive.getString(StringDecoder._se_v1("").intern()));

            JSONObject entries = json.getJSONObject("");
            if (entries.length() == 0 || entries.length() > 4096)
                throw new IOException("");
            Iterator<String> keys = entries.keys();
            long total = 0;
            while (keys.hasNext()) {
                String path = keys.next();
                if (!safeStaticPath(path)) throw new IOException("");
                JSONObject file = entries.getJSONObject(path);
                String blob = digestString(file.getString(StringDecoder._se_v1("").intern()));
                long bytes = strictLong(file, StringDecoder._se_v1("").intern(), 0, MAX_FILE);
                String mime = file.getString(StringDecoder._se_v1("").intern());
                if (!mime.matches(StringDecoder._se_v1("").intern())
                        || mime.length() > 96)
                    throw new IOException("");
                Long existing = blobs.put(blob, bytes);
                if (existing != null && existing != bytes)
                    throw new IOException("");
                if (existing == null) total += bytes;
                if (total > MAX_TOTAL) throw new IOException("");
                files.put(path, new Resource(blob, bytes, mime));
            }
            Resource home = files.get(homePath);
            Resource legacy = files.get(StringDecoder._se_v1("").intern());
            if (home == null || legacy == null || !home.blob.equals(legacy.blob)
                    || !StringDecoder._se_v1("").intern().equals(home.mime)
                    || !StringDecoder._se_v1("").intern().equals(legacy.mime))
                throw new IOException("");
        }
    }

    static final class Resource {
        final String blob;
        final long bytes;
        final String mime;

        Resource(String blob, long bytes, String mime) {
            this.blob = blob;
            this.bytes = bytes;
            this.mime = mime;
        }

        String encoding() {
            return mime.startsWith(StringDecoder._se_v1("").intern())
                    || mime.contains(StringDecoder._se_v1("").intern())
                    || mime.equals(StringDecoder._se_v1("").intern())
                    || mime.equals(StringDecoder._se_v1("").intern())
                    ? StringDecoder._se_v1("").intern() : null;
        }
    }

    private static String digestString(String value) throws IOException {
        if (!value.matches(StringDecoder._se_v1("").intern()))
            throw new IOException(StringDecoder._se_v1("").intern());
        return value;
    }

    private static long strictLong(JSONObject json, String key, long min, long max) throws Exception {
        Object raw = json.get(key);
        if (!(raw instanceof Integer) && !(raw instanceof Long))
            throw new IOException(StringDecoder._se_v1("").intern());
        long value = ((Number) raw).longValue();
        if (value < min || value > max)
            throw new IOException(StringDecoder._se_v1("").intern());
        return value;
    }

    private static byte[] readFile(File file, long limit) throws IOException {
        if (file.length() > limit)
            throw new IOException(StringDecoder._se_v1("").intern());
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > limit)
                    throw new IOException(StringDecoder._se_v1("").intern());
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void writeSynced(File file, byte[] value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value);
            out.getFD().sync();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
