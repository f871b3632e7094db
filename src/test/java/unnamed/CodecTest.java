package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codecs used on the wire and in storage: Base64 (mail links), quoted-printable (vCard), HTTP dates. */
public class CodecTest {

    @Test
    public void base64RoundTripMatchesTheStandardAlphabet() throws Exception {
        byte[] raw = "mailaddr:张三 <zhang@163.com>".getBytes("UTF-8");
        byte[] enc = Base64Codec.encode(raw);
        assertEquals(java.util.Base64.getEncoder().encodeToString(raw), new String(enc, "ISO-8859-1"));
        for (int len = 0; len < 5; len++) {
            byte[] part = new byte[len];
            System.arraycopy(raw, 0, part, 0, len);
            assertArrayEquals(part, Base64Codec.decode(Base64Codec.encode(part)));
        }
    }

    @Test
    public void base64DecodeSkipsLineBreaks() throws Exception {
        byte[] raw = "0123456789abcdefghij".getBytes("ISO-8859-1");
        String enc = java.util.Base64.getEncoder().encodeToString(raw);
        String wrapped = enc.substring(0, 8) + "\r\n" + enc.substring(8);
        assertArrayEquals(raw, Base64Codec.decode(wrapped.getBytes("ISO-8859-1")));
    }

    @Test
    public void quotedPrintableCarriesChineseNamesBothWays() {
        QuotedPrintableCodec qp = QuotedPrintableCodec.getInstance();
        String enc = qp.encode("王小明=A");
        assertEquals("=E7=8E=8B=E5=B0=8F=E6=98=8E=3DA", enc);
        assertEquals("王小明=A", qp.decode(enc));
        assertEquals("王 小明", qp.decode("=E7=8E=8B_=E5=B0=8F=E6=98=8E"));
        assertEquals("", qp.decode(null));
        assertEquals("Jos=C3=A9 a=5Fb", qp.encode("José a_b")); // two-byte letters escaped, not blanked
        assertEquals("José a_b", qp.decode(qp.encode("José a_b")));
    }

    @Test
    public void httpDateParsesMailHeadersInTheirZone() {
        long utc = 1222036235L; // Sun, 21 Sep 2008 22:30:35 GMT, in seconds (the parser keeps the current millisecond)
        assertEquals(utc, new HttpDate().parseMillis("Sun, 21 Sep 2008 22:30:35 +0000") / 1000);
        assertEquals(utc, new HttpDate().parseMillis("Mon, 22 Sep 2008 06:30:35 +0800") / 1000);
        assertEquals(utc, new HttpDate().parseMillis("Sun, 21 Sep 2008 22:30:35 GMT") / 1000);
    }
}
