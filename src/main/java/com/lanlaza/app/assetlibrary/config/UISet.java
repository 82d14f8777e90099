/*
 * Defines the asset category flags that make up a UI set bit mask, and pairs each flag with a
 * resource key. Static helpers convert between forms: a resource key or enum name to a constant, a
 * mask to the list of flags it contains, an exact value to its constant, and a check of whether a
 * mask holds one flag. Lookups that find nothing return None, whose value has every bit set.
 */
package com.lanlaza.app.assetlibrary.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public enum UISet {
    /*
    현재 지원되는 UI Set 을 지정한다.

    현재 지원되는 Category 참조
      {name="category_bgm", id="8"},
      {name="category_template", id="1"},
      {name="category_text_style", id="512"}
      {name="category_integrated_collage", id="4096"}
     {name="category_static_collage", id="8192"}
     {name="category_dynamic_collage", id="16384"}

    */
    Template(0x01, "template"),  // 1
    Audio(0x08, "bgm"),
    TextEffect(0x200, "text_style"), // 512
    IntegratedCollage(0x1000,"integrated_collage"),
    StaticCollage(0x2000,"static_collage"),
    DynamicCollage(0x4000,"dynamic_collage"),

    Effect(0x02, "Effect"),
    Transition(0x04, "Transition"),
    Filter(0x10, "Filter"),
    Background(0x20, "Background"),
    Overlay(0x40, "Overlay"),
    RenderItem(0x80, "RenderItem"),
    Font(0x100,"Font"),
    /**
     * 0xFFFFFFFF is -1 as an int, so every flag test would pass against it. None serves as the
     * not-found result of the lookups, and getUiSets never adds it.
     */
    None(0xFFFFFFFF, "none");
    ;

    /**
     * Every flag other than None occupies its own bit, which lets getUiSets test each one
     * independently within a single int.
     */
    private final int value;
    private final String resourceKey;
    //디버깅용
    private final String binary;

    UISet(int value, String resourceKey) {
        this.value = value;
        this.resourceKey = resourceKey;
        this.binary = Integer.toBinaryString(value);
    }

    @Override
    public String toString() {
        return "UISet{" +
                "name=" + this.name() +
                ", value=" + getValue() +
                '}';
    }

    // SDK 로 부터 받은 Resource ID 를 UiSet 으로 변환해 준다.
    public static UISet getUiSetByResourceKey(String resourceKey) {
        // The comparison ignores case, so "Effect" and "effect" both match. A null, unknown or
        // "none" key falls through to None.
        if (resourceKey != null) {
            if (resourceKey.equalsIgnoreCase(Template.resourceKey)) return Template;
            if (resourceKey.equalsIgnoreCase(Audio.resourceKey)) return Audio;
            if (resourceKey.equalsIgnoreCase(TextEffect.resourceKey)) return TextEffect;

            if (resourceKey.equalsIgnoreCase(Effect.resourceKey)) return Effect;
            if (resourceKey.equalsIgnoreCase(Transition.resourceKey)) return Transition;
            if (resourceKey.equalsIgnoreCase(Filter.resourceKey)) return Filter;
            if (resourceKey.equalsIgnoreCase(Background.resourceKey)) return Background;
            if (resourceKey.equalsIgnoreCase(Overlay.resourceKey)) return Overlay;
            if (resourceKey.equalsIgnoreCase(RenderItem.resourceKey)) return RenderItem;
            if (resourceKey.equalsIgnoreCase(Font.resourceKey)) return Font;
            if (resourceKey.equalsIgnoreCase(IntegratedCollage.resourceKey)) return IntegratedCollage;
            if(resourceKey.equalsIgnoreCase(StaticCollage.resourceKey)) return StaticCollage;
            if(resourceKey.equalsIgnoreCase(DynamicCollage.resourceKey)) return DynamicCollage;
        }
        return None;
    }
    /**
     * Matches the enum constant name ignoring case, so "textEffect" gives TextEffect. This differs
     * from the resource key lookup, where TextEffect's key is "text_style".
     */
    public static UISet getUiSet(String uiSetName) {

        if (uiSetName != null) {
            if (uiSetName.equalsIgnoreCase(Template.name())) return Template;
            if (uiSetName.equalsIgnoreCase(Audio.name())) return Audio;
            if (uiSetName.equalsIgnoreCase(TextEffect.name())) return TextEffect;

            if (uiSetName.equalsIgnoreCase(Effect.name())) return Effect;
            if (uiSetName.equalsIgnoreCase(Transition.name())) return Transition;
            if (uiSetName.equalsIgnoreCase(Filter.name())) return Filter;
            if (uiSetName.equalsIgnoreCase(Background.name())) return Background;
            if (uiSetName.equalsIgnoreCase(Overlay.name())) return Overlay;
            if (uiSetName.equalsIgnoreCase(RenderItem.name())) return RenderItem;
            if (uiSetName.equalsIgnoreCase(Font.name())) return Font;
            if (uiSetName.equalsIgnoreCase(IntegratedCollage.name())) return IntegratedCollage;
            if (uiSetName.equalsIgnoreCase(StaticCollage.name())) return StaticCollage;
            if (uiSetName.equalsIgnoreCase(DynamicCollage.name())) return DynamicCollage;

        }
        return None;
    }

    public int getValue() {
        return value;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * Tests each flag with (flag & mask) == flag and appends matches in a fixed order, not
     * declaration order: Template, Audio and TextEffect, then Effect through Font, then the three
     * collage flags. For example, 0x1201 (4609) gives [Template, TextEffect, IntegratedCollage],
     * -1 gives all 13 flags, and 0 gives an empty list. None is never tested, so it never appears.
     */
    public static List<UISet> getUiSets(int uiSet) {
        List<UISet> result = new ArrayList<>();
        if ((Template.value & uiSet) == (Template.value)) {
            result.add(Template);
        }
        if ((Audio.value & uiSet) == (Audio.value)) {
            result.add(Audio);
        }
        if ((TextEffect.value & uiSet) == (TextEffect.value)) {
            result.add(TextEffect);
        }

        if ((Effect.value & uiSet) == (Effect.value)) {
            result.add(Effect);
        }
        if ((Transition.value & uiSet) == (Transition.value)) {
            result.add(Transition);
        }
        if ((Filter.value & uiSet) == (Filter.value)) {
            result.add(Filter);
        }
        if ((Background.value & uiSet) == (Background.value)) {
            result.add(Background);
        }
        if ((Overlay.value & uiSet) == (Overlay.value)) {
            result.add(Overlay);
        }
        if ((RenderItem.value & uiSet) == (RenderItem.value)) {
            result.add(RenderItem);
        }
        if ((Font.value & uiSet) == (Font.value)) {
            result.add(Font);
        }
        if((IntegratedCollage.value & uiSet) == (IntegratedCollage.value)){
            result.add(IntegratedCollage);
        }
        if((StaticCollage.value & uiSet) == (StaticCollage.value)){
            result.add(StaticCollage);
        }
        if((DynamicCollage.value & uiSet) == (DynamicCollage.value)){
            result.add(DynamicCollage);
        }


        // Logs every call at info level, including the full result list.
        Log.i("UISet", "find UiSet : " + result);
        return result;
    }


    /**
     * True when value and uiSet does match
     */
    public static boolean validUiSet(int value, UISet uiSet) {
        // True only if every bit of the flag is present in value. For example, value 521 with
        // Audio (8) gives 521 & 8 = 8, which is true, while Font (256) gives 0, which is false.
        // Passing None requires value -1, and a null uiSet throws NullPointerException.
        return (uiSet.value & value) == (uiSet.value);
    }

    /**
     * value 에 해당하는 uiSet 을 반환한다.
     *
     * @param value uiset의 value 값이 넘어온다.
     */
    public static UISet getUiSetByValue(int value) {
        // Uses exact equality only, so a combined mask such as 9 (Template | Audio) matches
        // nothing and returns None. Passing -1 also returns None, which happens to equal None's
        // own value.
        return Template.value == value ? Template :
                Audio.value == value ? Audio :
                        TextEffect.value == value ? TextEffect :
                                Effect.value == value ? Effect :
                                        Transition.value == value ? Transition :
                                                Filter.value == value ? Filter :
                                                        Background.value == value ? Background :
                                                                Overlay.value == value ? Overlay :
                                                                        RenderItem.value == value ? RenderItem :
                                                                                Font.value == value ? Font:
                                                                                        IntegratedCollage.value == value ? IntegratedCollage:
                                                                                            StaticCollage.value == value ? StaticCollage:
                                                                                                DynamicCollage.value == value ? DynamicCollage:
                                                            None;
    }
}
