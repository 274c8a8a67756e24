/*
 * Tests CMessageBuilder against the form screen opened through AppDriver.open. The builder pairs
 * each prefix with a data entry and resolves that entry from a shown form field, the device id, a
 * local variable, a "javascript:" expression or plain text. Visibility and the optional flag
 * decide whether a field is sent at all. A last test covers the conversion to the old
 * space-separated message.
 */
package com.evtevex.android.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.widget.FormFieldWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMessageBuilderTest {

    @Test
    public void valuesFromShownFieldsDeviceIdLocalVariablesMarkedScriptsAndPlainText() {
        // cmsg_ query parameters become local variables, with "%20" decoded, so plate is "KR 1".
        // cmsg_duration=99 is also passed, but the duration field is what "d" ends up with.
        ScreenActivity form = AppDriver.open("form&cmsg_plate=KR%201&cmsg_duration=99");
        assertEquals("KR 1", form.getLocalVariable("plate"));
        CMessageBuilder builder = new CMessageBuilder();
        builder.setContext(form);
        builder.setProductCode("AB");
        // Prefixes and data are paired by index: prefix i names the key for data entry i, e.g. "s"
        // goes with the script.
        builder.setPrefixes(new String[]{"d", "t", "z", "dev", "p", "s", "text", "bad"});
        builder.setData(new String[]{"duration", "start_time", "zone", "DeviceID", "plate",
                "javascript:duration * 4 + ' min, ' + plate", "Locker B-12", "javascript:no_such("});
        ObjectNode message = builder.buildMessage();
        // Key order is part of the result: productCode first, then "d" holding the field's 15 and
        // not the local variable's 99.
        assertTrue("product code first, field before local variable", message.toString().startsWith("{\"productCode\":\"AB\",\"d\":\"15\","));
        assertFalse("empty optional field left out", message.has("t"));
        // The zone value is Base64 that decodes to 256 bytes.
        assertEquals(256, Base64.decode(message.get("z").asText(), Base64.DEFAULT).length);
        assertEquals(form.getCredentialsManager().getDeviceId(), message.get("dev").asText());
        assertEquals("KR 1", message.get("p").asText());
        // The script sees the field value: 15 * 4 gives "60 min", and plate comes from the local
        // variable.
        assertEquals("script reads a field and a local variable", "60 min, KR 1", message.get("s").asText());
        assertEquals("Locker B-12", message.get("text").asText());
        // A script that fails leaves its key in the message with a JSON null, instead of dropping
        // it.
        assertTrue(message.get("bad").isNull());

        View zone = form.getWindow().getDecorView().findViewWithTag("zone");
        zone.setVisibility(View.GONE);
        ((FormFieldWidget) form.getWindow().getDecorView().findViewWithTag("start_time")).setOptional(false);
        message = builder.buildMessage();
        // Hiding the zone field drops its key.
        assertFalse("hidden field left out", message.has("z"));
        ((FormFieldWidget) zone).setForceUnshownValidation(true);
        // Forcing validation of an unshown field brings it back into the message.
        assertNotEquals("0", builder.buildMessage().get("z").asText());
    }

    @Test
    public void requiredEmptyFieldReachesTheNextScreenAsAnEmptyValue() {
        ScreenActivity form = AppDriver.open("form");
        ((FormFieldWidget) form.getWindow().getDecorView().findViewWithTag("start_time")).setOptional(false);
        AppDriver.tapItem(form, "form_next", 0);
        // Once start_time is made required, its empty value reaches the next screen as "" instead
        // of being left out.
        assertEquals("", shadowOf(form).getNextStartedActivity().getData().getQueryParameter("cmsg_start"));
    }

    @Test
    public void oldCMessageStartsWithTheProductCode() throws Exception {
        // The product code moves to the front, and each other key is followed directly by its
        // value, with items separated by spaces. The number 2 becomes "2", an object without
        // productCode has no leading code, and null gives "".
        assertEquals("AB x1 y2", CMessageBuilder.convertToOldCMessage((ObjectNode) JsonMapperProvider.getJsonMapper()
                .readTree("{\"x\": \"1\", \"productCode\": \"AB\", \"y\": 2}")));
        assertEquals("x1", CMessageBuilder.convertToOldCMessage(JsonMapperProvider.getJsonMapper().createObjectNode().put("x", "1")));
        assertEquals("", CMessageBuilder.convertToOldCMessage(null));
    }
}
