/*
 * Pins down the rules of helper code that needs no activity: URI rebuilding, version comparison,
 * the file hash format, INI sections, JSON round trips of server replies, and RetryPolicy's
 * subscription count. The hash test recomputes the expected value with SHA-1 and compares it byte
 * for byte with the decoded result.
 */
package com.dormevan.launcher;

import android.util.Base64;

import com.dormevan.launcher.bean.HttpRet;
import com.dormevan.launcher.net.RetryPolicy;
import com.dormevan.launcher.usb.IniParser;
import com.dormevan.launcher.util.AppUtils;
import com.dormevan.launcher.util.FileHasher;
import com.dormevan.launcher.util.JsonUtils;
import com.lidroid.xutils.http.client.uri.URIBuilder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class RulesTest extends LauncherTestCase {

    @Test
    public void uriBuilderRebuildsTheUriFromItsParts() throws Exception {
        // The URI mixes user info, an IPv6 host, a port, and escapes in path, query and fragment.
        // Every escape, including the encoded slash, must survive the rebuild unchanged.
        URI uri = new URI("http://user%20x@[::1]:8080/a%2Fb/c%20d?q=%E4%B8%AD&x=1+2#frag%20ment");
        assertEquals(uri, new URIBuilder(uri).toUri(StandardCharsets.UTF_8));
    }

    @Test
    public void versionsCompareByNumberOverTheirCommonParts() {
        // Parts compare as numbers, so 10 beats 9 here even though "10" sorts before "9" as text.
        assertEquals(1, AppUtils.compareVersion("1.10", "1.9"));
        assertEquals(-1, AppUtils.compareVersion("1.2.3", "1.3"));
        // Only the parts both versions have are compared, so 1.2 and 1.2.3 come out equal.
        assertEquals(0, AppUtils.compareVersion("1.2", "1.2.3"));
        // -2 marks input that cannot be compared, whether a non-numeric part or null.
        assertEquals(-2, AppUtils.compareVersion("1.a", "1.2"));
        assertEquals(-2, AppUtils.compareVersion(null, "1.2"));
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    /**
     * 21 bytes: one marker byte followed by a 20-byte SHA-1 digest.
     */
    private static byte[] expectedHash(int magic, byte[] digest) {
        byte[] expected = new byte[21];
        expected[0] = (byte) magic;
        System.arraycopy(digest, 0, expected, 1, 20);
        return expected;
    }

    @Test
    public void fileHashIsTheChunkDigestWithItsMarker() throws Exception {
        byte[] small = "one chunk".getBytes(StandardCharsets.UTF_8);
        File file = serverData.newFile();
        Files.write(file.toPath(), small);
        String hash = FileHasher.computeFileHash(file);
        // 21 bytes encode to 21 / 3 * 4 = 28 Base64 characters, with no padding.
        assertEquals(28, hash.length());
        assertArrayEquals(expectedHash(0x16, sha1(small)), Base64.decode(hash, Base64.URL_SAFE));

        // big is one full 4 MiB chunk of zeros plus 10 bytes of 7. Its hash is SHA-1 over the two
        // chunk digests, with a different first byte from the one-chunk case.
        int chunk = 4 * 1024 * 1024;
        byte[] big = new byte[chunk + 10];
        Arrays.fill(big, chunk, big.length, (byte) 7);
        byte[] digests = sha1(sha1(Arrays.copyOf(big, chunk)), sha1(Arrays.copyOfRange(big, chunk, big.length)));
        assertArrayEquals(expectedHash(0x96, digests),
                Base64.decode(FileHasher.computeStreamHash(new ByteArrayInputStream(big), big.length), Base64.URL_SAFE));

        // A stream may return fewer bytes than asked for, or end before the size it was given.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(big)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most 1000 bytes, so the hasher has to loop to fill each
                // chunk.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        assertArrayEquals(expectedHash(0x96, digests), Base64.decode(FileHasher.computeStreamHash(trickle, big.length), Base64.URL_SAFE));
        // Declaring 5 more bytes than the stream holds must raise IOException rather than hash a
        // short input.
        assertThrows(IOException.class, () -> FileHasher.computeStreamHash(new ByteArrayInputStream(small), small.length + 5));
    }

    @Test
    public void iniSectionsHoldTheirKeysOnly() throws Exception {
        File ini = serverData.newFile();
        // A key before any section heading and a line without = both end up in no section.
        Files.write(ini.toPath(), "lost=1\n[PackageName]\npackage=com.a\nbroken\n[ActivityName]\nmainActivity=com.a.Main\n".getBytes());
        IniParser parser = new IniParser(ini);

        assertEquals("com.a", parser.getSection("PackageName").get("package"));
        assertNull(parser.getSection("PackageName").get("lost"));
        assertEquals("com.a.Main", parser.getSection("ActivityName").get("mainActivity"));
        assertNull(parser.getSection("Other"));
    }

    @Test
    public void serverRepliesParseIntoHttpRet() {
        // A fileSize of 5000000000 exceeds the int range, so it needs a long. The < in c<d and the
        // & in v&w must come back unescaped.
        HttpRet reply = JsonUtils.fromJson("{\"errcode\":0,\"ret\":{\"fileSize\":5000000000,\"whitelist\":[\"a.b\",\"c<d\"]}}",
                HttpRet.class);
        assertEquals(5000000000L, reply.ret.fileSize);
        assertEquals("[\"a.b\",\"c<d\"]", JsonUtils.toJson(reply.ret.whitelist));
        assertEquals("{\"k\":\"v&w\"}", JsonUtils.mapToJson(Collections.singletonMap("k", "v&w")));
        // Malformed JSON yields null rather than an exception.
        assertNull(JsonUtils.fromJson("{broken", HttpRet.class));
    }

    @Test
    public void retryPolicyResubscribesUpToItsCountThenPassesTheErrorOn() {
        AtomicInteger subscriptions = new AtomicInteger();
        // defer counts each subscription, which is what retryWhen repeats.
        Observable<Object> failing = Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.error(new IllegalStateException("down"));
        });
        // Two retries after 1 ms each, so the source is subscribed three times before the error
        // passes on.
        failing.retryWhen(new RetryPolicy(2, 1)).test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
                .assertError(IllegalStateException.class);
        assertEquals(3, subscriptions.get());

        subscriptions.set(0);
        // With -1 there is no limit: subscriptions 1 to 5 fail, and the sixth emits 1.
        Observable.defer(() -> subscriptions.incrementAndGet() < 6
                ? Observable.error(new IllegalStateException("down")) : Observable.just(1))
                .retryWhen(new RetryPolicy(-1, 1)).test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
                .assertValue(1);
    }
}
