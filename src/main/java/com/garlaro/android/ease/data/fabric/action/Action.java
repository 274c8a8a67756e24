package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Something a screen asks the app to do. The JSON "type" property names the kind of action.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ShowDisplayableAction.class, name = "showDisplayable"),
        @JsonSubTypes.Type(value = GenericAction.class, name = "generic"),
        @JsonSubTypes.Type(value = SequentialAction.class, name = "sequential"),
        @JsonSubTypes.Type(value = ExitAction.class, name = "exit"),
        @JsonSubTypes.Type(value = GooglePayInitAction.class, name = "googlePayInit")
})
public abstract class Action {
}
