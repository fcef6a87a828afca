package qsbk.app.remix.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: runs LaunchApp under Robolectric, then ends the JVM (Robolectric's
 * and Fresco's threads would keep it alive).
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(args.length > 0 && "live".equals(args[0]) ? LaunchLive.class : LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.toString());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
