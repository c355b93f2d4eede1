package com.welritro.mtrussliband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welritro.mtrussliband.core.GameSMT;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void splashStartsTheGalleryHandlerWhichShowsTheServersCatalogue() {
        ActivityController<GameSMT> splash = Robolectric.buildActivity(GameSMT.class).setup();
        pointConnectorAtServer();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MTrussSDKHandlerGalN.class.getName(), started.getComponent().getClassName());
        MTrussSDKHandlerGalN handler = Robolectric.buildActivity(MTrussSDKHandlerGalN.class, started).setup().get();
        until(() -> handler.sdk.mtConfig.menuItems.size() > 3);
        System.out.println(rowTexts(handler.sdk.mtConfig.menuItems));
        assertTrue(rowTexts(handler.sdk.mtConfig.menuItems).contains("Space Run"));
    }
}
