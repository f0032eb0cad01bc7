/*
 * Builds a binary PROXY protocol v2 header that announces a TCP connection's source and
 * destination endpoints. encode checks both endpoints first. It then uses the IPv4 layout when the
 * source is IPv4 or IPv4-mapped IPv6, and the IPv6 layout otherwise. The private helpers convert
 * addresses between the 4-byte and 16-byte forms. Each call returns a new array, and the class
 * holds no mutable state.
 */
package dev.mivonia.velocity.bridge;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Objects;

/**
 * Minimal HAProxy PROXY protocol v2 encoder.
 *
 * <p>Emits only the fixed 16-byte prefix plus IPv4 or IPv6 source and
 * destination addresses.
 */
public final class ProxyProtocolV2 {

    /**
     * Fixed twelve-byte signature copied unchanged to the start of every header; the command,
     * family and length bytes at indexes 12 to 15 follow it.
     */
    private static final byte[] SIGNATURE = {
        0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A
    };

    private static final byte VERSION_COMMAND_PROXY = 0x21;
    private static final byte FAMILY_PROTO_TCP4 = 0x11;
    private static final byte FAMILY_PROTO_TCP6 = 0x21;
    /**
     * Address block lengths. Two 4-byte addresses plus two 2-byte ports make 12; two 16-byte
     * addresses plus two ports make 36. Both fit in the low length byte, so the high byte at index
     * 14 stays zero.
     */
    private static final int IPV4_ADDR_PAYLOAD_LEN = 12;
    private static final int IPV6_ADDR_PAYLOAD_LEN = 36;

    private ProxyProtocolV2() {
    }

    /**
     * Encodes a PROXY v2 header.
     *
     * <ul>
     *     <li>IPv4/IPv4-mapped-IPv6 source &rarr; TCP/IPv4</li>
     *     <li>Any other IPv6 source &rarr; TCP/IPv6</li>
     * </ul>
     *
     * @throws IllegalArgumentException if either address is unresolved or a port is out of range
     */
    public static byte[] encode(InetSocketAddress source, InetSocketAddress destination) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");

        InetAddress srcAddr = source.getAddress();
        InetAddress dstAddr = destination.getAddress();
        if (srcAddr == null || dstAddr == null) {
            throw new IllegalArgumentException("Both source and destination addresses must be resolved");
        }

        int srcPort = source.getPort();
        int dstPort = destination.getPort();
        // Each port must fit the two unsigned bytes it gets in the header; port 0 is accepted.
        if (srcPort < 0 || srcPort > 65_535 || dstPort < 0 || dstPort > 65_535) {
            throw new IllegalArgumentException("Port out of range: " + srcPort + " -> " + dstPort);
        }

        // Only the source address decides the family. If the destination has no IPv4 form, such as
        // a plain IPv6 address, it is written as four zero bytes so the header keeps a single
        // family.
        byte[] srcV4 = toIpv4OrNull(srcAddr);
        if (srcV4 != null) {
            byte[] dstV4 = toIpv4OrNull(dstAddr);
            if (dstV4 == null) {
                dstV4 = new byte[4];
            }
            // Layout: 16-byte prefix, source address at 16..19, destination at 20..23, then
            // big-endian ports at 24..27, for 28 bytes in all. Example: port 25565 is 0x63DD, so
            // it is stored as 0x63 then 0xDD.
            byte[] header = new byte[16 + IPV4_ADDR_PAYLOAD_LEN];
            System.arraycopy(SIGNATURE, 0, header, 0, SIGNATURE.length);
            header[12] = VERSION_COMMAND_PROXY;
            header[13] = FAMILY_PROTO_TCP4;
            header[14] = 0x00;
            header[15] = (byte) IPV4_ADDR_PAYLOAD_LEN;
            System.arraycopy(srcV4, 0, header, 16, 4);
            System.arraycopy(dstV4, 0, header, 20, 4);
            header[24] = (byte) ((srcPort >>> 8) & 0xFF);
            header[25] = (byte) (srcPort & 0xFF);
            header[26] = (byte) ((dstPort >>> 8) & 0xFF);
            header[27] = (byte) (dstPort & 0xFF);
            return header;
        }

        // IPv6 layout: addresses at 16..31 and 32..47, ports at 48..51, 52 bytes in all. An IPv4
        // destination here is widened to its mapped form by toIpv6.
        byte[] srcV6 = toIpv6(srcAddr);
        byte[] dstV6 = toIpv6(dstAddr);
        byte[] header = new byte[16 + IPV6_ADDR_PAYLOAD_LEN];
        System.arraycopy(SIGNATURE, 0, header, 0, SIGNATURE.length);
        header[12] = VERSION_COMMAND_PROXY;
        header[13] = FAMILY_PROTO_TCP6;
        header[14] = 0x00;
        header[15] = (byte) IPV6_ADDR_PAYLOAD_LEN;
        System.arraycopy(srcV6, 0, header, 16, 16);
        System.arraycopy(dstV6, 0, header, 32, 16);
        header[48] = (byte) ((srcPort >>> 8) & 0xFF);
        header[49] = (byte) (srcPort & 0xFF);
        header[50] = (byte) ((dstPort >>> 8) & 0xFF);
        header[51] = (byte) (dstPort & 0xFF);
        return header;
    }

    /**
     * Returns the 4 address bytes of an IPv4 address, or the last 4 bytes of an IPv4-mapped IPv6
     * address. Any other address gives null, which makes encode use the IPv6 layout.
     */
    private static byte[] toIpv4OrNull(InetAddress addr) {
        if (addr instanceof Inet4Address) {
            return addr.getAddress();
        }
        if (addr instanceof Inet6Address) {
            byte[] bytes = addr.getAddress();
            if (isIpv4MappedIpv6(bytes)) {
                return Arrays.copyOfRange(bytes, 12, 16);
            }
        }
        return null;
    }

    private static byte[] toIpv6(InetAddress addr) {
        if (addr instanceof Inet6Address) {
            return addr.getAddress();
        }
        byte[] v4 = addr.getAddress();
        byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xFF;
        mapped[11] = (byte) 0xFF;
        System.arraycopy(v4, 0, mapped, 12, 4);
        return mapped;
    }

    /**
     * True only for 16 bytes whose first ten are zero and whose next two are 0xFF, the
     * ::ffff:0:0/96 prefix.
     */
    private static boolean isIpv4MappedIpv6(byte[] bytes) {
        if (bytes.length != 16) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return bytes[10] == (byte) 0xFF && bytes[11] == (byte) 0xFF;
    }
}
