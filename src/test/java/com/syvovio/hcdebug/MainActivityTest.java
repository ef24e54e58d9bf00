/*
 * Drives MainActivity under Robolectric against a card reader that runs as another process over a
 * socat pseudo-terminal pair at dev/ttyO3. Tests click buttons, then wait in order for Toast texts
 * with awaitToasts and for the reader's printed lines with awaitReaderLine, both bounded by
 * DEADLINE_MS. stopReader kills the process after every test, so each test starts without a
 * leftover port.
 */
package com.syvovio.hcdebug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evlanex.serial.utils.SerialPort;
import org.evlanex.serial.utils.XinYongKa;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** 通过 MainActivity 的整个交易，读卡器替身 stubs/CardReader 在另一个进程里 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long DEADLINE_MS = 30000;
    private Process reader;
    /**
     * A daemon thread appends the reader's output while the test thread iterates the list, hence
     * copy-on-write.
     */
    private final List<String> readerLines = new CopyOnWriteArrayList<>();

    @After
    public void stopReader() throws InterruptedException {
        if (reader != null) {
            // waitFor blocks until the process has exited, so the dev paths are released before
            // the next test creates them again.
            reader.destroy();
            reader.waitFor();
        }
    }

    @Test
    public void approvedSaleThenDeniedOnceBalanceIsSpent() throws Exception {
        // Balance 500 and price 300: the first sale leaves 200, which is below 300, so the second
        // start must be denied.
        startReader(500);
        MainActivity activity = launch(300);
        activity.findViewById(R.id.start).performClick();
        int seen = awaitToasts(0, "请开始刷卡", "读卡完成", "开始榨汁");
        activity.findViewById(R.id.vend_success).performClick();
        seen = awaitToasts(seen, "请取杯", "交易完成", "断开连接");
        awaitReaderLine("刷卡成功：扣款 300，余额 200");
        activity.findViewById(R.id.start).performClick();
        awaitToasts(seen, "余额不足", "交易完成", "断开连接");
        awaitReaderLine("刷卡失败：不扣款，余额 200");
    }

    @Test
    public void failButtonKeepsBalance() throws Exception {
        startReader(500);
        MainActivity activity = launch(300);
        activity.findViewById(R.id.start).performClick();
        int seen = awaitToasts(0, "开始榨汁");
        activity.findViewById(R.id.fail).performClick();
        awaitToasts(seen, "交易完成", "断开连接");
        awaitReaderLine("刷卡失败：不扣款，余额 500");
    }

    @Test
    public void readOnSilentLineComesBack() throws Exception {
        startReader(500);
        // No activity here; the reader never writes to this end, so read returns only because of
        // the time-out that stty sets, and otherwise the thread is still alive after 5 s.
        SerialPort port = new SerialPort(new File("dev/ttyO3"), 115200, 0);
        port.opeanSerial();
        Thread read = new Thread(() -> {
            try {
                port.getInputStream().read(new byte[30]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        read.start();
        read.join(5000);
        assertFalse("读取没有返回", read.isAlive());
    }

    /** 没有读卡器应答：读卡超时不能变成“请开始刷卡”，超时后再按开始也不能抛出异常 */
    @Test
    public void silentReaderTimesOutAndStartsAgain() throws Exception {
        new File("dev").mkdirs();
        reader = new ProcessBuilder("socat", "pty,raw,echo=0,link=dev/ttyO3", "pty,raw,echo=0,link=dev/reader").start();
        // socat creates the link asynchronously, so the loop polls for it and fails if socat has
        // died.
        while (!new File("dev/ttyO3").exists()) {
            assertTrue("socat 已退出", reader.isAlive());
            Thread.sleep(20);
        }
        long maxAcceptTime = XinYongKa.MAX_ACCEPT_TIME;
        // MAX_ACCEPT_TIME is static, so it is restored in finally to keep other tests unaffected.
        XinYongKa.MAX_ACCEPT_TIME = 1000;
        MainActivity activity = launch(300);
        try {
            // Setting the receive time to 1000 ms makes the timeout Toast appear well inside
            // DEADLINE_MS.
            ReflectionHelpers.callInstanceMethod(activity.xinHelper, "SetMaxReciveTime",
                    ClassParameter.from(long.class, 1000L));
            activity.findViewById(R.id.start).performClick();
            int seen = awaitToasts(0, "读取超时");
            activity.findViewById(R.id.start).performClick();
            awaitToasts(seen, "读取超时", "读取超时");
            // List.contains needs an exact match, unlike the prefix match in awaitToasts, and it
            // covers every toast shown so far.
            assertFalse(Start.idleAndGetToasts().contains("请开始刷卡"));
        } finally {
            // Clearing keep_alive is expected to end CommunicateThread; the join waits up to 5 s
            // for that before the static is restored.
            ReflectionHelpers.setField(activity.xinHelper, "keep_alive", false);
            ((Thread) ReflectionHelpers.getField(activity.xinHelper, "CommunicateThread")).join(5000);
            XinYongKa.MAX_ACCEPT_TIME = maxAcceptTime;
        }
    }

    @Test
    public void missingPortIsShown() throws InterruptedException {
        assertFalse(new File("dev/ttyO3").exists());
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitToasts(0, "端口设置错误");
    }

    private MainActivity launch(int price) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.xinHelper.setPrice(price);
        return activity;
    }

    /**
     * 等到这些 Toast 按顺序出现在第 from 个之后，返回已看过的个数。像忙碌的主线程一样每 300 ms
     * 才处理一次消息，所以接连设置的状态必须各自到达监听器。
     */
    private static int awaitToasts(int from, String... expected) throws InterruptedException {
        // from indexes the cumulative toast list and also moves past non-matching toasts. For
        // example, from 0, expected "开始榨汁", toasts ["请开始刷卡", "读卡完成", "开始榨汁"] returns 3.
        long start = System.currentTimeMillis();
        int next = 0;
        List<String> toasts = Start.idleAndGetToasts();
        while (next < expected.length) {
            if (from < toasts.size()) {
                if (toasts.get(from++).startsWith(expected[next])) {
                    next++;
                }
            } else if (System.currentTimeMillis() - start > DEADLINE_MS) {
                fail("没有等到 " + expected[next] + "，只有 " + toasts);
            } else {
                Thread.sleep(300);
                toasts = Start.idleAndGetToasts();
            }
        }
        return from;
    }

    private void startReader(int balance) throws Exception {
        // Runs CardReader in a new JVM taken from this one's java.home, with the compiled main and
        // test classes; stderr is merged so it reaches readerLines too.
        reader = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes" + File.pathSeparator + "target/test-classes", "CardReader", String.valueOf(balance))
                .redirectErrorStream(true).start();
        Thread lines = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(reader.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    readerLines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        lines.setDaemon(true);
        lines.start();
        // CardReader prints this only after both socat links exist, so dev/ttyO3 can be opened
        // once this returns.
        awaitReaderLine("读卡器就绪");
    }

    private void awaitReaderLine(String text) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < DEADLINE_MS) {
            // Scans every line since the reader started, not just new ones, so the text must be
            // unique to the awaited event.
            for (String line : readerLines) {
                if (line.contains(text)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("读卡器没有打印 " + text + "：" + readerLines);
    }
}
