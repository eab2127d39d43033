package app.certstore;

import android.util.Log;

import app.crypto.StringDecoder;

public final class DebugLog {

    public static boolean debugEnabled = false;

    public static void logHex(String description, byte[] content) {
        if (content == null) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + description + StringDecoder.decode(""));
            return;
        }

        if (!debugEnabled) {
        } else if (description == null) {
        } else {
            Log.i("raonlib", StringDecoder.decode("") + description + StringDecoder.decode("") + content.length + StringDecoder.decode(""));
            if (!debugEnabled) {
            } else {
                int size = content.length;
                int i = 0;
                int boundary = size / 16;

                Log.i("raonlib", StringDecoder.decode(""));
                Log.i("raonlib", StringDecoder.decode(""));

                for (int index = 0; index <= boundary; ++index) {
                    StringBuffer sb = new StringBuffer(83);
                    int si = index * 16;
                    int elementsLeft = Math.min(16, size - si);

                    for (i = 0; i < elementsLeft; ++i) {
                        char ch1 = digitChar(content[si + i] >> 4 & 15, 16);
                        char ch2 = digitChar(content[si + i] & 15, 16);
                        sb.append(Character.toUpperCase(ch1));
                        sb.append(Character.toUpperCase(ch2));
                        sb.append(':');
                    }

                    for (i = 16; i >= elementsLeft; --i) {
                        sb.append(StringDecoder.decode(""));
                    }

                    for (i = 0; i < elementsLeft; ++i) {
                        char ch = (char) content[si + i];
                        boolean en = ch <= '\u009f' && (ch <= '\u001f' || ch >= '\u007f');
                        sb.append((char) (en ? 46 : content[si + i]));
                        //콘솔에서 아스키코드로 보기 위함
                    }

                    Log.i("raonlib", StringDecoder.decode("") + sb);
                }

            }
        }
    }

    public static void logException(Exception e) {
        if (!debugEnabled) {
        } else {
            StringBuilder stringBuilder = new StringBuilder("");

            stringBuilder.append(StringDecoder.decode(""));
            stringBuilder.append(e.toString());
            stringBuilder.append(StringDecoder.decode(""));
            stringBuilder.append(e.getMessage());
            Log.i("raonlib",  stringBuilder.toString());

            StackTraceElement[] sta = e.getStackTrace();
            for (StackTraceElement st : sta) {
                stringBuilder = new StringBuilder("");
                stringBuilder.append(StringDecoder.decode(""));
                stringBuilder.append(st.getClassName());
                stringBuilder.append(StringDecoder.decode(""));
                stringBuilder.append(st.getMethodName());
                stringBuilder.append(StringDecoder.decode(""));
                stringBuilder.append(st.getFileName());
                stringBuilder.append(StringDecoder.decode(""));
                stringBuilder.append(st.getLineNumber());
                stringBuilder.append(StringDecoder.decode(""));
                Log.i("raonlib",  stringBuilder.toString());
            }

        }
    }

    public static char digitChar(int i, int radix) {
        return i < radix && i >= 0 && radix >= 2 && radix <= 36 ? (char) (i < 10 ? i + 48 : i + 97 - 10) : '\u0000';
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }
}
