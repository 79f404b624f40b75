package app.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;

public class LogHelper {
    public static boolean HEX_LOG = false;
    public static boolean USE_LOG = false;
		public static boolean _DEBUG = false;
		public static boolean isChecked = false;
		public static boolean FORCE_LOG = false;
    private static long startTime = 0;

    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;
    public static int setLevel = 999;
    public static Context mContext;

    /**
     * A non-empty stored KEY_USE_DEBUG_LOGGER value always wins and is re-read on every call. Only
     * without it is the manifest debuggable flag used, and that flag is read once. With no context
     * set, the last _DEBUG value is returned, which starts as false.
     */
    public static boolean ISDEBUG() {
				if (mContext != null) {
						try {
								String s = AppUtils.getVariableFromStorage("KEY_USE_DEBUG_LOGGER", mContext);
								
								if (!TextUtils.isEmpty(s)) {
										try {
												// Boolean.valueOf gives true only for "true" in any
												// letter case. Any other stored text, such as "Y" or
												// "1", turns debug logging off.
												_DEBUG = Boolean.valueOf(s);
												return _DEBUG;
										} catch (Exception e) {
										
										}
								}
													
								// isChecked caches the debuggable flag so it is read only once. A
								// later stored override still replaces _DEBUG.
								if (!isChecked) {
										_DEBUG = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
										isChecked = true;
								}
						} catch (Exception e) {
								// A failure also marks the flag as checked, so it is not retried
								// and _DEBUG keeps its previous value.
								isChecked = true;
						}
				}

				return _DEBUG;
		}

    /**
     * class name에서 .java를 제거한다.
     *
     * @param filename
     * @return
     */
    private static String stripJavaExtension(String filename) {
        String result = "";
        // The last five characters are cut without checking that they are ".java", so "Foo.java"
        // becomes "Foo". Names of five characters or fewer come back unchanged, and a null name
        // comes back as "".
        if (filename == null) {
            result = "";
        } else {
            //확장자를 제거한다. ".java"
            result = (filename.length() > 5) ? filename.substring(0, filename.length() - 5) : filename;
        }
        return result;
    }

    //==================================================

    /**
     * debug log.
     * @param log
     */
    public static void d(String log) {
        // This gate uses Logger's numbering (VERBOSE 1 up to ERROR 5, NONE 999), not the Log.*
        // values held in this class's constants.
        if (Logger.setLevel > Logger.DEBUG) return;
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            // On Android, frames 0 and 1 belong to the stack-trace call and frame 2 to this
            // method, so ste[3] is the caller. Routing through one more wrapper would report the
            // wrapper instead.
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (ISDEBUG()) {
                String message = "(" + ste[3].getLineNumber() + ")" +
                        "[" + methodName + "] " +
                        log;
                Log.d(className, message);
            }
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * verbose log.
     * @param log
     */
    public static void v(String log) {
        if (Logger.setLevel > Logger.VERBOSE) return;
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (ISDEBUG()) {
                String message = "(" + ste[3].getLineNumber() + ")" +
                        "[" + methodName + "] " +
                        log;
                Log.v(className, message);
            }
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * error log.
     * @param log
     */
    public static void e(String log) {
        if (Logger.setLevel > Logger.ERROR) return;
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (ISDEBUG())
                Log.e(className, "(" + ste[3].getLineNumber()+ ")" +
                        "[" + methodName + "] " +
                        log);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * warn log.
     * @param log
     */
    public static void w(String log) {
        if (Logger.setLevel > Logger.WARN) return;
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (ISDEBUG()) {
                String message = "(" + ste[3].getLineNumber() + ")" +
                        "[" + methodName + "] " +
                        log;
                Log.w(className, message);
            }
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * info log.
     * @param log
     */
    public static void i(String log) {
        if (Logger.setLevel > Logger.INFO) return;
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (ISDEBUG())
                Log.i(className, "(" + ste[3].getLineNumber() + ")" +
                        "[" + methodName + "] " +
                        log);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * 호출 위치(파일, 라인, 메소드) 정보를 붙인 로그 문자열을 반환한다.
     * @param log
     * @return
     */
    public static String getLog(String log) {
        StringBuilder sb = new StringBuilder();
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            sb.append(LogHelper.stripJavaExtension(ste[3].getFileName()));
            sb.append(",");
            sb.append("(" + ste[3].getLineNumber() + ")");
            sb.append(",");
            sb.append("[" + methodName + "] ");
            sb.append(",");
            sb.append(log);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
        return sb.toString();
    }

    /**
     * 호출 위치 정보와 예외의 stack trace 를 붙인 로그 문자열을 반환한다.
     * @param e
     * @return
     */
    public static String getTraceLog(Exception e) {
        StringBuilder trace = new StringBuilder();
        trace.append("===================== error trace start ======================== \n");
        StringBuilder sb = new StringBuilder();
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (e != null) {
                for (StackTraceElement element : e.getStackTrace()) {
                    trace.append(element.toString());
                    trace.append("\n");
                }
                trace.append("===================== error trace end   ======================== \n");
            }
            sb.append(className);
            sb.append(",");
            sb.append("(" + ste[3].getLineNumber() + ")");
            sb.append(",");
            sb.append("[" + methodName + "] ");
            sb.append(",");
            sb.append(trace.toString());
        } catch (NullPointerException npe) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
        return sb.toString();
    }

    /**
     * HEX_LOG 값이 true 일 경우 로깅한다.
     * @param tag
     * @param methodName
     * @param description
     * @param buffer
     * @param position
     * @param limit
     */
    public static void printHex(int priority, String tag, String methodName, String description, ByteBuffer buffer, int position, int limit) {
        if (!HEX_LOG) return;
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        // Exactly `limit` bytes are copied starting from index `position`, whatever the current
        // position is, and the position is then put back for the caller. If the buffer holds fewer
        // than `limit` bytes from there, get throws BufferUnderflowException.
        int curPos = buffer.position();
        buffer.position(position);
        byte[] rawData = new byte[limit];
        buffer.get(rawData);
        buffer.position(curPos);

        printHex(priority, tag, methodName, description, rawData, 0, limit);
    }

    /**
     * HEX_LOG 값이 true 일 경우 로깅한다.
     *
     * EX)
     *     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef
     *
     * @param priority
     * @param tag
     * @param methodName
     * @param description
     * @param b
     * @param pos
     * @param len
     */
    public static void printHex(int priority, String tag, String methodName, String description, byte[] b, int pos, int len) {
        if (!HEX_LOG) return;
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        print(priority, tag, methodName, "[" + description + "] " + len + "bytes");
        byte[] rawData = new byte[len];
        // Throws IndexOutOfBoundsException if pos + len runs past the end of b.
        System.arraycopy(b, pos, rawData, 0, len);
        printHex(priority, tag, methodName, rawData);
    }

    /**
     * HEX_LOG 값이 true 일 경우 로깅한다.
     * (forDigit 를 사용하여 hex string 으로 변환한다.)
     *
     * EX)
     *     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef
     *
     * @param priority
     * @param tag
     * @param methodName
     * @param data
     */
    public static void printHex(int priority, String tag, String methodName, byte[] data) {
        if (!HEX_LOG) return;
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        final int WIDTH = 16;
        int asciiPos;
        int maxAsciiPos;
        byte b0;
        char c;
        char c2;
        int off = 0;
        final int len = data.length;
        // A dump prints div + 1 rows. For 20 bytes that is 2 rows, with 16 bytes and then 4. For
        // 32 bytes the third row shows only its address, because maxAsciiPos is 0.
        final int div = len / WIDTH;

        //print header
        print(priority, tag, methodName, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
        print(priority, tag, methodName, "     ===============================================    ================");

        for (int j = 0; j <= div; j++) {
            StringBuffer buffer = new StringBuffer();

            int lineOffset = off + j * WIDTH;

            //print address(hex)
            String a = Integer.toHexString(lineOffset) + " ";
            // Pads the address to five characters, so 0x10 becomes "0010 ". From 0x10000 up the
            // address is six characters long and is left as it is.
            buffer.append(fillZerosAhead(a, 5));

            //Print each data in scanline
            maxAsciiPos = Math.min(WIDTH, len - lineOffset);
            asciiPos = 0;
            while (asciiPos < maxAsciiPos) {
                b0 = data[lineOffset + asciiPos];
                // The & 0xF mask discards the sign extension of negative bytes. For 0xFF, (b0 >>
                // 4) is -1, and masking turns it into 15, which prints as 'F'.
                c = forDigit((b0 >> 4) & 0xF, 16);//high 4bit
                c2 = forDigit(b0 & 0xF, 16);//low 4bit
                buffer.append(Character.toUpperCase(c));
                buffer.append(Character.toUpperCase(c2));
                buffer.append(':');
                asciiPos++;
            }
            // Appends 17 - maxAsciiPos groups of three spaces: 1 for a full row, 13 for a 4-byte
            // row.
            for (int k = WIDTH; k >= maxAsciiPos; k--) {
                buffer.append("   ");
            }

            //Print each printable char in scanline
            asciiPos = 0;
            while (asciiPos < maxAsciiPos) {
                // A negative byte casts to a char of 0xFF80 or above, which always prints as '.'.
                c = (char) data[asciiPos + lineOffset];
                buffer.append(isInvalidCharacter(c) ? '.' : c);
                asciiPos++;
            }

            buffer.append("\n");

            //print out
            print(priority, tag, methodName, buffer.toString());
        }//for-end
    }

    /**
     * Left-pads with '0' up to len. A string longer than len is returned unchanged.
     */
    public static String fillZerosAhead(String addr, int len) {
        if (addr.length() > len) {
            return addr;
        }

        char[] chAddr = addr.toCharArray();
        char[] strAddr = new char[len];

        int i, j;
        for (i = 0; i < len - addr.length(); i++) {
            strAddr[i] = '0';
        }

        for (j = 0; j < addr.length(); i++, j++) {
            strAddr[i] = chAddr[j];
        }
        return new String(strAddr);
    }

    /**
     * Anything below space or above '}' counts as invalid, so '~' and DEL print as '.'.
     */
    public static boolean isInvalidCharacter(char c) {
        return (c < ' ') || (c > '}');
    }

    /**
     * digit 을 radix 진법의 소문자 문자로 변환한다. 범위를 벗어나면 0 을 반환한다.
     *
     * @param digit
     * @param radix
     */
    public static char forDigit(int digit, int radix) {
        // Out-of-range input returns the NUL char, not '0'. Output is lowercase, so 11 in radix 16
        // gives 'b'.
        if ((digit >= radix) || (digit < 0)) {
            return 0;
        }
        if ((radix < 2) || (radix > 36)) {
            return 0;
        }
        if (digit < 10) {
            return (char) ('0' + digit);
        } else {
            return (char) ('a' - 10 + digit);
        }
    }

    /**
     * 호출한 method 이름을 붙여 로그를 출력한다.
     *
     * @param priority
     * @param tag
     * @param s
     */
    public static void print(int priority, String tag, String s) {
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            print(priority, tag, Thread.currentThread().getStackTrace()[3].getMethodName(), s);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * 호출 위치 정보와 함께 로그 문자열을 구성한다. (출력하지 않음)
     *
     * @param s
     */
    public static void print(String s) {
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            if (_DEBUG) {
                String message = (new StringBuilder()).append("(").append(ste[3].getLineNumber()).append(") ").append("[").append(methodName).append("] ").append(s).toString();
            }
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * tag 와 함께 로그 문자열을 구성한다. (출력하지 않음)
     *
     * @param s
     */
    public static void print(String tag, String s) {
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            String message = (new StringBuilder()).append("[").append(tag).append("] ").append(s).toString();
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * VERBOSE 우선순위로 print 를 호출한다.
     * @param tag
     * @param methodName
     *        [methodName] 출력
     * @param s
     */
    public static void print(String tag, String methodName, String s) {
        if (Logger.setLevel == Logger.NONE) return;
        // Always uses the VERBOSE priority for the four-argument print.
        if (ISDEBUG())
            print(VERBOSE, tag, methodName, s);
    }

    /**
     * INFO, ERROR 우선순위만 출력한다.
     * @param priority
     * @param tag
     * @param methodName
     * @param s
     */
    public static void print(int priority, String tag, String methodName, String s) {
        if (Logger.setLevel == Logger.NONE) return;

        if (ISDEBUG()) {
            String message;
            // Cases match Log.* priorities (VERBOSE 2 to ERROR 6), so passing Logger.INFO (3)
            // lands on DEBUG. Only INFO and ERROR reach Log, and ASSERT or other values do
            // nothing.
            switch (priority) {
                case VERBOSE:
                    message = (new StringBuilder()).append("[").append(methodName).append("] ").append(s).toString();
                    break;

                case INFO:
                    Log.i(tag, "[" + methodName + "] " + s);
                    break;

                case WARN:
                    message = (new StringBuilder()).append("[").append(methodName).append("] ").append(s).toString();
                    break;

                case ERROR:
                    Log.e(tag, "[" + methodName + "] " + s);
                    break;

                case DEBUG:
                    message = (new StringBuilder()).append("[").append(methodName).append("] ").append(s).toString();
                    break;
            }
        }
    }

    /**
     * 로그 문자열을 n회 구성한다. (출력하지 않음)
     * @param s
     * @param count
     */
    public static void print(String s, int count) {
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            for (int i = 0; i < count; i++) {
                String message = (new StringBuilder()).append("[").append(methodName).append("] ").append(s).toString();
            }
        } catch (NullPointerException e) {
            ;
        }
    }

    public static void printHex(byte[] b) {
        if (!HEX_LOG) return;
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            printHex(VERBOSE, className, methodName, b);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * HEX_LOG 값이 true 일 경우 로깅한다.
     *
     * EX)
     *     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef
     *
     * @param label
     * @param buffer
     * @param position
     * @param limit
     */
    public static void printHex(String label, ByteBuffer buffer, int position, int limit) {
        if (!HEX_LOG) return;
        // The NONE check happens in the ByteBuffer overload that this delegates to.
        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            printHex(VERBOSE, className, methodName, label, buffer, position, limit);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    /**
     * HEX_LOG 값이 true 일 경우 로깅한다.
     *
     * EX)
     *     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef
     *
     * @param label
     * @param b
     * @param pos
     * @param len
     */
    public static void printHex(String label, byte[] b, int pos, int len) {
        if (!HEX_LOG) return;
        if (Logger.setLevel == Logger.NONE) return;// setLevel == NONE 인 경우 로깅을 수행하지 않는다.

        try {
            final Thread t = Thread.currentThread();
            final StackTraceElement[] ste = t.getStackTrace();
            String methodName = ste[3].getMethodName();
            //strip the .java from the class name.
            String className = LogHelper.stripJavaExtension(ste[3].getFileName());
            printHex(VERBOSE, className, methodName, label, b, pos, len);
        } catch (NullPointerException e) {
            // 호출 위치 정보를 얻지 못한 경우 무시한다.
        }
    }

    public static void setStartTime() {
        startTime = System.currentTimeMillis();
    }

    public static void setEndTime() {
        // Because v() is called from here, the reported location is setEndTime itself. The time is
        // shown in seconds, for example 1500 ms prints as 1.5. If setStartTime was never called,
        // the time is counted from 0.
        v("reload end time [" + (System.currentTimeMillis() - startTime) / 1000.0 + "]");
    }

    /**
     * 이름, 버전, 배포일 정보를 표 형식으로 로깅한다.
     * @param name
     * @param version
     * @param releaseDate
     */
    public static void versionInfo(String name, String version, String releaseDate) {
        // Each row is 2+15+34+2 = 53 characters wide. %-45s only pads, so a longer border line is
        // printed whole. A value wider than its column pushes the right edge of that row outward.
        w(String.format("\n%-45s\n| %-15s%-34s |\n| %-15s%-34s |\n| %-15s%-34s |\n%-45s",
                "=====================================================",
                "name", "[ " + name + " ]",
                "version", "[ " + version + " ]",
                "release_date", "[ " + releaseDate + " ]",
                "====================================================="));
    }

    /**
     * ISDEBUG reads nothing until a context is set here.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    public static void info(String log) { i(log); }

    public static void debug(String log) { d(log); }

    public static void error(String log) { e(log); }

    public static void warn(String log) { w(log); }

    public static void ware(String log) { w(log); }

    public static void verbose(String log) { v(log); }
}
