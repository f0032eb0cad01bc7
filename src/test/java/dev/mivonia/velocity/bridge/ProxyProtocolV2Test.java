/*
 * Tests ProxyProtocolV2.encode byte for byte in its three source layouts: IPv4, IPv6, and an
 * IPv4-mapped IPv6 address, which is sent in the IPv4 layout.
 */
package dev.mivonia.velocity.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ProxyProtocolV2Test {
    /**
     * The signature, then version 2 with the PROXY command.
     */
    private static final String PREFIX = "0d0a0d0a000d0a515549540a" + "21";

    @Test
    void encodesEachSourceLayout() throws Exception {
        InetSocketAddress velocity = new InetSocketAddress(InetAddress.getByName("10.0.0.1"), 25577);
        byte[] ipv4 = ProxyProtocolV2.encode(new InetSocketAddress(InetAddress.getByName("192.0.2.1"), 25565), velocity);
        assertArrayEquals(HexFormat.of().parseHex(PREFIX + "11000c" + "c0000201" + "0a000001" + "63dd" + "63e9"), ipv4);

        // An IPv6 source keeps its family, and the IPv4 destination is widened to its mapped form.
        byte[] ipv6 = ProxyProtocolV2.encode(new InetSocketAddress(InetAddress.getByName("2001:db8::1"), 1), velocity);
        assertArrayEquals(HexFormat.of().parseHex(PREFIX + "210024"
                + "20010db8000000000000000000000001" + "00000000000000000000ffff0a000001" + "0001" + "63e9"), ipv6);

        // Inet6Address.getByAddress keeps a mapped address as IPv6, where InetAddress would unwrap it.
        InetAddress mapped = Inet6Address.getByAddress(null, HexFormat.of().parseHex("00000000000000000000ffffc0000201"), -1);
        assertArrayEquals(ipv4, ProxyProtocolV2.encode(new InetSocketAddress(mapped, 25565), velocity));
    }
}
