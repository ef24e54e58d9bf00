/*
 * Checks the pieces frames are built from. The CRC must give 0x31C3 for "123456789", and bytes2Hex
 * must produce spaced lowercase text. setPrice must store the price low byte first in the shared
 * static vend request.
 */
package ch.belderio.utils;

import static org.junit.Assert.assertEquals;

import ch.hc.ic.CRC_XModdem;
import ch.hc.ic.DataSwitcher;

import java.nio.charset.StandardCharsets;

import org.evlanex.serial.utils.XinYongKa;
import org.junit.Test;

/** 帧所依赖的规则：CRC、isDisApprove 匹配的十六进制文字、价格的字节顺序 */
public class FramesTest {

    @Test
    public void crcIsXModem() {
        assertEquals((short) 0x31C3, CRC_XModdem.CRC_XModem("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void hexTextIsWhatIsDisApproveLooksFor() {
        byte[] vendDenied = {0x0a, 0x00, 0x01, 0x03, 0x00, 0x30, 0x01, 0x53, (byte) 0x80, 0x06};
        assertEquals("0a 00 01 03 00 30 01 53 80 06", DataSwitcher.bytes2Hex(vendDenied));
    }

    @Test
    public void priceAbove255PutsLowByteFirst() {
        new XinHelper().setPrice(300);
        // 300 is 0x012C, so 0x2C is expected at offset 11 and 0x01 at 12.
        assertEquals(0x2C, XinYongKa.vendRequestBytes[11]);
        assertEquals(0x01, XinYongKa.vendRequestBytes[12]);
    }
}
