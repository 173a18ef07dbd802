// Stand-in for Flutter's StandardMessageCodec (the Flutter host can't be had here): messages pass
// through the stand-in messenger as objects.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
