/*
 * MD5 (RFC 1321) for the A3_6 login page.
 * b64_md5(text) returns the padded Base64 of the MD5 digest of the text's UTF-8 bytes.
 */
function b64_md5(text) {
  return bytesToBase64(md5Bytes(Array.from(new TextEncoder().encode(text))));
}

function md5Bytes(bytes) {
  var S = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
  var K = [], i, j;
  for (i = 0; i < 64; i++)
    K[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;

  // padding: 0x80, zeros up to 56 mod 64, then the bit length (little endian)
  var bitLength = bytes.length * 8;
  var msg = bytes.slice();
  msg.push(0x80);
  while (msg.length % 64 != 56)
    msg.push(0);
  for (i = 0; i < 8; i++)
    msg.push(i < 4 ? (bitLength >>> (8 * i)) & 0xff : Math.floor(bitLength / 4294967296) >>> (8 * (i - 4)) & 0xff);

  var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
  for (var off = 0; off < msg.length; off += 64) {
    var M = [];
    for (j = 0; j < 16; j++)
      M[j] = msg[off + 4 * j] | (msg[off + 4 * j + 1] << 8) | (msg[off + 4 * j + 2] << 16) | (msg[off + 4 * j + 3] << 24);
    var a = h[0], b = h[1], c = h[2], d = h[3];
    for (i = 0; i < 64; i++) {
      var f, g;
      if (i < 16) { f = (b & c) | (~b & d); g = i; }
      else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
      else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
      else { f = c ^ (b | ~d); g = (7 * i) % 16; }
      var x = (a + f + K[i] + M[g]) | 0;
      var s = S[(i >> 4) * 4 + i % 4];
      a = d; d = c; c = b;
      b = (b + ((x << s) | (x >>> (32 - s)))) | 0;
    }
    h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
  }

  var digest = [];
  for (i = 0; i < 4; i++)
    for (j = 0; j < 4; j++)
      digest.push((h[i] >>> (8 * j)) & 0xff);
  return digest;
}

function bytesToBase64(bytes) {
  var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", out = "";
  for (var i = 0; i < bytes.length; i += 3) {
    var n = (bytes[i] << 16) | ((bytes[i + 1] || 0) << 8) | (bytes[i + 2] || 0);
    out += chars.charAt(n >> 18 & 63) + chars.charAt(n >> 12 & 63) +
      (i + 1 < bytes.length ? chars.charAt(n >> 6 & 63) : "=") +
      (i + 2 < bytes.length ? chars.charAt(n & 63) : "=");
  }
  return out;
}
