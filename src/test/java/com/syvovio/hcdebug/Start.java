/*
 * Runs MainActivity under Robolectric as a manual driver. It takes an optional price and a
 * comma-separated list of button id names from system properties and clicks each button in turn.
 * After each click it prints new Toasts until none arrive for QUIET_MS. MainActivityTest also
 * polls idleAndGetToasts, which returns every Toast shown so far, so each caller keeps its own
 * index into that list.
 */
package com.syvovio.hcdebug;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * 宿主：用 Robolectric 打开 MainActivity，按 -Dclicks 的顺序点击按钮，打印每个新的 Toast。
 * mvn -q test -Dtest=Start -Dclicks=start,vend_success [-Dprice=300]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** 这么久没有新的 Toast，才点下一个按钮 */
    private static final long QUIET_MS = 3000;

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int printed = printToasts(0);
        String price = System.getProperty("price");
        if (price != null) {
            activity.xinHelper.setPrice(Integer.parseInt(price));
        }
        // With no clicks property, split yields one empty string, which the isEmpty check skips.
        for (String name : System.getProperty("clicks", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            System.out.println("点击 " + name);
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))
                    .performClick();
            printed = printToasts(printed);
        }
    }

    /** 处理主线程的消息，打印新的 Toast，直到 QUIET_MS 内没有新的 */
    private static int printToasts(int printed) {
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < QUIET_MS) {
            List<String> toasts = idleAndGetToasts();
            // printed is the index of the first unprinted toast; each new one resets the quiet
            // timer, so waiting ends only QUIET_MS after the last toast.
            for (; printed < toasts.size(); printed++) {
                System.out.println("Toast: " + toasts.get(printed));
                last = System.currentTimeMillis();
            }
        }
        return printed;
    }

    /** 处理主线程的消息，返回到目前为止显示过的所有 Toast 的文字 */
    static List<String> idleAndGetToasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The text is read from the shadow's field by reflection.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        try {
            // The short sleep keeps polling loops from spinning, and an interrupt is re-flagged
            // rather than lost.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return texts;
    }
}
