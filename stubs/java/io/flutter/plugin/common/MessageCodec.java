// Stand-in for Flutter's MessageCodec (the Flutter host can't be had here): the stand-in messenger
// passes objects as they are, so a codec only names the message type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
