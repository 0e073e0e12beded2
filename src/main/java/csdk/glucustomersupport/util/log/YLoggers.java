/*
 * Static helpers that give each log call a fixed event name and pass the logger an argument list
 * laid out in pairs, such as "n" followed by a name. The async helpers put "n" and the name first.
 * The error and warn helpers put the caller's arguments first and then "e" with the throwable.
 * concatArrays builds these lists. method finds its caller's name from a fresh stack trace, and
 * only does so when the logger reports trace as enabled.
 */
package csdk.glucustomersupport.util.log;

import helpers.AnalyticsEventNameBuilder;

import android.os.Build;

import java.util.Arrays;

/**
 * logging utilities
 */
public class YLoggers {
    /**
     * Index 0 of a stack trace captured inside method() is method() itself, so index 1 is the code
     * that called it.
     */
    private static final int CALLER_INDEX = 1;

    public static void beginAsync(YLogger logger, String name, Object... args) {
        // For example, beginAsync(logger, "load", "id", 5) passes ["n", "load", "id", 5].
        logger.d("ASYNC.BEGIN", concatArrays(new Object[]{"n", name}, args));
    }

    public static void componentConfiguration(YLogger logger, String componentKey, Object... args) {
        logger.i("CONFIG.COMPONENT." + componentKey, args);
    }

    public static void componentConfigurationError(YLogger logger, String componentKey, Object... args) {
        logger.e("CONFIG.COMPONENT." + componentKey, args);
    }

    /**
     * Returns one of the inputs itself when the other is null or empty, so the result may be the
     * caller's array and not a copy. When both are null, the result is null.
     */
    private static Object[] concatArrays(
            Object[] firstArray,
            Object[] secondArray) {
        if (secondArray == null || secondArray.length == 0) {
            return firstArray;
        } else if (firstArray == null || firstArray.length == 0) {
            return secondArray;
        } else {
            // Copies first then second, so ["n","x"] and ["e",err] become ["n","x","e",err].
            Object[] result = new Object[firstArray.length + secondArray.length];

            System.arraycopy(firstArray, 0, result, 0, firstArray.length);
            System.arraycopy(secondArray, 0, result, firstArray.length, secondArray.length);

            return result;
        }
    }

    public static void cpuFamily(YLogger logger) {
        logger.i("CPU.FAMILY",
                "ARCH", System.getProperty("os.arch"),
                "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS)
        );
    }

    public static void ctor(YLogger logger, Object... args) {
        // The varargs array goes in as one value after "args"; its elements are not spread into
        // the list.
        logger.t("TRACE.METHOD.INVOKE", "n", "#ctor", "args", args);
    }

    public static void endAsync(YLogger logger, String name, Object... args) {
        logger.d("ASYNC.END", concatArrays(new Object[]{"n", name}, args));
    }

    public static void error(YLogger logger, Throwable e, String name, Object... args) {
        // The order is the reverse of the async helpers: caller arguments come first, then "e" and
        // the throwable.
        logger.e(AnalyticsEventNameBuilder.build(name, ".ERROR"), concatArrays(args, new Object[]{"e", e}));
    }

    public static void failAsync(YLogger logger, Throwable e, String name, Object... args) {
        logger.w(
                "ASYNC.ERROR",
                concatArrays(new Object[]{"n", name}, concatArrays(args, new Object[]{"e", e}))
        );
    }

    public static void method(YLogger logger, Object... args) {
        // Returning early here skips the cost of building a stack trace when nothing would be
        // logged.
        if (!logger.isTraceEnabled()) {
            return;
        }

        StackTraceElement[] stack = new Throwable().getStackTrace();

        // A VM may return a stack trace shorter than expected, so a missing caller frame is
        // skipped without logging.
        if (stack.length <= CALLER_INDEX) {
            return;
        }

        logger.t("TRACE.METHOD.INVOKE", "n", stack[CALLER_INDEX].getMethodName(), "args", args);
    }

    public static void sdkConfiguration(YLogger logger, String sdkKey, Object... args) {
        logger.i("CONFIG.SDK." + sdkKey, args);
    }

    public static void sdkConfigurationError(YLogger logger, String sdkKey, Object... args) {
        logger.e("CONFIG.SDK." + sdkKey, args);
    }

    public static void sdkVersion(YLogger logger, String version, String metaVersion) {
        logger.i("SDK.VERSION",
                "n", version,
                "v", metaVersion
        );
    }

    public static void warn(YLogger logger, Throwable e, String name, Object... args) {
        logger.w(AnalyticsEventNameBuilder.build(name, ".ERROR"), concatArrays(args, new Object[]{"e", e}));
    }

}
