/*
 * Provides the formatting toolbar of a rich-text editor, which sits above the soft keyboard. It
 * has a default bar and a selected bar, and three menu panels (text, bullet and image) hosted in a
 * FuncLayout. Taps on the buttons are turned into command strings, such as "undo()" or
 * "formatText(<json>)", and sent to a KeyBoardListener. The caller then reports the formatting at
 * the cursor back as a JSON string through setFormatState, which rebuilds every button's selected
 * and enabled look. One reused map, formatParams, carries each command. initView must run its
 * steps in the order given, and the keyboard show and hide callbacks inherited from
 * AutoHeightLayout decide which panel indicator is lit.
 */
package com.welrovex.danke.widget.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.other.PressFeedbackListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Listens to its own buttons' clicks and to FuncLayout's func-change callbacks, so every routing
 * decision for this toolbar goes through onClick and the overrides below.
 */
public class EditKeyBoardView extends AutoHeightLayout implements View.OnClickListener, FuncLayout.OnFuncChangeListener {
    /**
     * Key recorded as the current func key while the soft keyboard, rather than a panel, is up.
     * The positive keys 1 to 3 are the keys that initEditMenu registers the three panels under,
     * and showIndicator maps each key to its indicator views.
     */
    private static final int FUNC_TYPE_KEYBOARD = -1;
    private static final int FUNC_TYPE_TEXT_EDIT = 1;
    private static final int FUNC_TYPE_BULLET_EDIT = 2;
    private static final int FUNC_TYPE_IMAGE_EDIT = 3;

    /**
     * Only one of defaultBar and selectedBar is visible at a time; setBarMode picks which.
     */
    private LinearLayout defaultBar;
    private LinearLayout selectedBar;
    private FuncLayout funcLayout;

    //默认状态下正常的样式
    private View keyboardEditIndicator;
    /**
     * Each toolbar button has a matching indicator view, shown by showIndicator when that button's
     * panel or the keyboard is active.
     */
    private FrameLayout keyboardEdit;
    private View defaultTextEditIndicator;
    private FrameLayout defaultTextEdit;
    private View defaultBulletEditIndicator;
    private FrameLayout defaultBulletEdit;
    private View defaultImageEditIndicator;
    public FrameLayout defaultImageEdit;
    /**
     * Undo and redo send their commands without touching formatParams; enableUndoRedo gives them
     * their enabled alpha.
     */
    private FrameLayout undoButton;
    private FrameLayout redoButton;

    //默认状态选中文字的样式
    private FrameLayout selectedTextEdit;
    /**
     * Lit together with defaultTextEditIndicator, because both bars open the same text panel.
     */
    private View selectedTextEditIndicator;
    /**
     * The selected-bar style buttons mirror boldButton, italicButton, underlineButton and
     * strikeButton; setFormatState always updates each pair together, so either bar reads the same
     * state.
     */
    private FrameLayout selectedBoldEdit;
    private FrameLayout selectedItalicEdit;
    private FrameLayout selectedUnderlineEdit;
    private FrameLayout selectedStrikeEdit;

    //文字编辑
    private FrameLayout boldButton;
    /**
     * Alpha 0.6 is this toolbar's enabled look and 0.3 its disabled look. The bold icon drops to
     * 0.3 when a header is active.
     */
    private ImageView boldInnerIcon;
    private FrameLayout italicButton;
    private FrameLayout underlineButton;
    private FrameLayout strikeButton;
    /**
     * The five header texts and defaultHeaderText act as one radio group. defaultHeaderText is
     * selected when no header key is present.
     */
    private TextView header1Text;
    private TextView header2Text;
    private TextView header3Text;
    private TextView header4Text;
    private TextView header5Text;
    private TextView defaultHeaderText;
    /**
     * Each swatch's view tag holds its color string. That tag is used three times: to build the
     * swatch's border, to match the "color" value in setFormatState, and as the formatValue sent
     * on tap.
     */
    private FrameLayout color1;
    private FrameLayout color2;
    private FrameLayout color3;
    private FrameLayout color4;
    private FrameLayout color5;
    private FrameLayout color6;
    private FrameLayout color7;
    private FrameLayout color8;
    private FrameLayout color9;
    private FrameLayout color10;
    private FrameLayout color11;
    private FrameLayout color12;

    //项目编辑
    private FrameLayout alignLeftButton;
    /**
     * The alignment buttons form a radio group; resetFormatState makes the left one the selected
     * default.
     */
    private FrameLayout alignCenterButton;
    private FrameLayout alignRightButton;
    private FrameLayout alignJustifyButton;
    private FrameLayout bulletButton;
    private FrameLayout orderedButton;
    /**
     * The indent buttons send relative steps. They are enabled and disabled from the "indent"
     * value in setFormatState, and their inner icons carry the 0.6 and 0.3 alpha looks.
     */
    private FrameLayout rightIndentButton;
    private ImageView rightIndentIcon;
    private FrameLayout leftIndentButton;
    private ImageView leftIndentIcon;

    //图片编辑
    private LinearLayout blockquoteButton;
    private LinearLayout photoButton;
    private LinearLayout cameraButton;
    private LinearLayout cloudPanButton;

    /**
     * A single instance is shared by the four style buttons of the selected bar. The indent
     * buttons get their own instances, each bound to its inner icon.
     */
    private final PressFeedbackListener scaleTouchListener = new PressFeedbackListener(0.9f, 0.6f);
    /**
     * Reused for every format command. Each formatting case clears it first, so when
     * notifyFormatChanged serializes it, it holds only the formatName and formatValue of the
     * current tap.
     */
    private final HashMap<String, Object> formatParams = new HashMap<>();

    private ImageView defaultImageIcon;
    /**
     * Both listeners may be null; every call on them is guarded by an emptiness check, and a
     * missing listener silently drops the action.
     */
    private KeyBoardListener keyBoardListener;
    private CloudPanListener cloudPanListener;

    /**
     * Builds the whole view tree right away, so every field is ready once the constructor returns.
     */
    public EditKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The order of these steps matters. initDefaultBar assigns funcLayout, which initEditMenu
     * needs for addFuncView. initSelectedBar assigns selectedBoldEdit and its siblings, which
     * resetFormatState touches at the end of initEditMenu. hideIndicators reads the indicator
     * views found by both bar initializers.
     */
    protected void initView() {
        inflate(getContext(), R.layout.view_keyboard_edit, this);
        initDefaultBar();
        initSelectedBar();
        initEditMenu();
        hideIndicators();
    }

    /**
     * The menus are inflated without a parent and registered with funcLayout under the FUNC_TYPE
     * keys. The lookups below go through this view's findViewById, so they rely on the menus
     * having been handed to funcLayout first.
     */
    private void initEditMenu() {
        View textEditMenu = View.inflate(getContext(), R.layout.text_edit_menu, null);
        View bulletMenu = View.inflate(getContext(), R.layout.bullet_edit_menu, null);
        View imageMenu = View.inflate(getContext(), R.layout.image_edit_menu, null);
        addFuncView(FUNC_TYPE_TEXT_EDIT, textEditMenu);
        addFuncView(FUNC_TYPE_BULLET_EDIT, bulletMenu);
        addFuncView(FUNC_TYPE_IMAGE_EDIT, imageMenu);

        boldButton = (FrameLayout) findViewById(R.id.tem_bold);
        boldInnerIcon = (ImageView) findViewById(R.id.tem_bold_inner);
        italicButton = (FrameLayout) findViewById(R.id.tem_italic);
        underlineButton = (FrameLayout) findViewById(R.id.tem_underline);
        strikeButton = (FrameLayout) findViewById(R.id.tem_strike);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        strikeButton.setOnClickListener(this);
        header1Text = (TextView) findViewById(R.id.tem_h1);
        header2Text = (TextView) findViewById(R.id.tem_h2);
        header3Text = (TextView) findViewById(R.id.tem_h3);
        header4Text = (TextView) findViewById(R.id.tem_h4);
        header5Text = (TextView) findViewById(R.id.tem_h5);
        defaultHeaderText = (TextView) findViewById(R.id.tem_default);
        header1Text.setOnClickListener(this);
        header2Text.setOnClickListener(this);
        header3Text.setOnClickListener(this);
        header4Text.setOnClickListener(this);
        header5Text.setOnClickListener(this);
        defaultHeaderText.setOnClickListener(this);
        color1 = (FrameLayout) findViewById(R.id.color1_inner);
        // The swatch's tag must already be set by its layout. If the tag is empty,
        // applyStateBackground leaves the layout's own background in place.
        applyStateBackground(color1);
        color2 = (FrameLayout) findViewById(R.id.color2_inner);
        applyStateBackground(color2);
        color3 = (FrameLayout) findViewById(R.id.color3_inner);
        applyStateBackground(color3);
        color4 = (FrameLayout) findViewById(R.id.color4_inner);
        applyStateBackground(color4);
        color5 = (FrameLayout) findViewById(R.id.color5_inner);
        applyStateBackground(color5);
        color6 = (FrameLayout) findViewById(R.id.color6_inner);
        applyStateBackground(color6);
        color7 = (FrameLayout) findViewById(R.id.color7_inner);
        applyStateBackground(color7);
        color8 = (FrameLayout) findViewById(R.id.color8_inner);
        applyStateBackground(color8);
        color9 = (FrameLayout) findViewById(R.id.color9_inner);
        applyStateBackground(color9);
        color10 = (FrameLayout) findViewById(R.id.color10_inner);
        applyStateBackground(color10);
        color11 = (FrameLayout) findViewById(R.id.color11_inner);
        applyStateBackground(color11);
        color12 = (FrameLayout) findViewById(R.id.color12_inner);
        applyStateBackground(color12);
        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        color6.setOnClickListener(this);
        color7.setOnClickListener(this);
        color8.setOnClickListener(this);
        color9.setOnClickListener(this);
        color10.setOnClickListener(this);
        color11.setOnClickListener(this);
        color12.setOnClickListener(this);
        alignLeftButton = (FrameLayout) findViewById(R.id.bem_left_align);
        alignCenterButton = (FrameLayout) findViewById(R.id.bem_center_align);
        alignRightButton = (FrameLayout) findViewById(R.id.bem_right_align);
        alignJustifyButton = (FrameLayout) findViewById(R.id.bem_justify_align);
        bulletButton = (FrameLayout) findViewById(R.id.bem_bullet);
        orderedButton = (FrameLayout) findViewById(R.id.bem_ordered);
        rightIndentButton = (FrameLayout) findViewById(R.id.bem_right_indent);
        rightIndentIcon = (ImageView) findViewById(R.id.right_indent_inner);
        leftIndentButton = (FrameLayout) findViewById(R.id.bem_left_indent);
        leftIndentIcon = (ImageView) findViewById(R.id.left_indent_inner);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        alignJustifyButton.setOnClickListener(this);
        bulletButton.setOnClickListener(this);
        orderedButton.setOnClickListener(this);
        rightIndentButton.setOnClickListener(this);
        leftIndentButton.setOnClickListener(this);
        // These touch listeners animate only the inner icon. Click handling still comes from the
        // OnClickListener set just above.
        rightIndentButton.setOnTouchListener(new PressFeedbackListener(0.9f, 0.6f, rightIndentIcon));
        leftIndentButton.setOnTouchListener(new PressFeedbackListener(0.9f, 0.6f, leftIndentIcon));
        photoButton = (LinearLayout) findViewById(R.id.iem_photo);
        cameraButton = (LinearLayout) findViewById(R.id.iem_camera);
        blockquoteButton = (LinearLayout) findViewById(R.id.iem_blockquote);
        cloudPanButton = (LinearLayout) findViewById(R.id.iem_cloud_pan);
        photoButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        blockquoteButton.setOnClickListener(this);
        cloudPanButton.setOnClickListener(this);
        // Brings the freshly wired menus to the baseline look before any state has been reported.
        resetFormatState();
    }

    /**
     * Baseline look: no style, header, color or list is selected; the default header and left
     * alignment are selected; bold and increase-indent are enabled; decrease-indent (the button
     * that sends "-1") is disabled at alpha 0.3; blockquote is off. The undo and redo buttons are
     * not touched.
     */
    private void resetFormatState() {
        boldButton.setSelected(false);
        boldButton.setEnabled(true);
        boldInnerIcon.setAlpha(0.6f);
        italicButton.setSelected(false);
        underlineButton.setSelected(false);
        strikeButton.setSelected(false);

        selectedBoldEdit.setSelected(false);
        selectedBoldEdit.setEnabled(true);
        selectedItalicEdit.setSelected(false);
        selectedUnderlineEdit.setSelected(false);
        selectedStrikeEdit.setSelected(false);
        // Here the alpha is set on the whole selected-bar frame, whereas the text panel dims only
        // boldInnerIcon.
        selectedBoldEdit.setAlpha(0.6f);

        header1Text.setSelected(false);
        header2Text.setSelected(false);
        header3Text.setSelected(false);
        header4Text.setSelected(false);
        header5Text.setSelected(false);
        defaultHeaderText.setSelected(true);

        color1.setSelected(false);
        color2.setSelected(false);
        color3.setSelected(false);
        color4.setSelected(false);
        color5.setSelected(false);
        color6.setSelected(false);
        color7.setSelected(false);
        color8.setSelected(false);
        color9.setSelected(false);
        color10.setSelected(false);
        color11.setSelected(false);
        color12.setSelected(false);

        alignLeftButton.setSelected(true);
        alignCenterButton.setSelected(false);
        alignRightButton.setSelected(false);
        alignJustifyButton.setSelected(false);

        bulletButton.setSelected(false);
        orderedButton.setSelected(false);

        rightIndentButton.setSelected(false);
        rightIndentIcon.setAlpha(0.6f);
        rightIndentButton.setEnabled(true);

        leftIndentButton.setSelected(false);
        // The decrease-indent button starts disabled. It is enabled only when setFormatState sees
        // an "indent" key.
        leftIndentIcon.setAlpha(0.3f);
        leftIndentButton.setEnabled(false);

        blockquoteButton.setSelected(false);
    }

    /**
     * Builds a two-state background with 4dp corners and a white fill. When selected, the stroke
     * is 1dp in the swatch's own tag color; otherwise it is 0.5dp in #EEEEEE. The tag is cast to
     * String, and Color.parseColor throws IllegalArgumentException if it cannot parse it.
     */
    private void applyStateBackground(FrameLayout frameLayout) {
        String colorTag = (String) frameLayout.getTag();
        if (EmptyUtils.isEmpty(colorTag)) {
            return;
        }
        int selectColor = Color.parseColor(colorTag);
        int unselectColor = Color.parseColor("#EEEEEE");
        GradientDrawable selectDrawable = new GradientDrawable();
        selectDrawable.setShape(GradientDrawable.RECTANGLE);
        selectDrawable.setCornerRadius(CommonUtils.dpToPx(4));
        selectDrawable.setColor(Color.WHITE);
        selectDrawable.setStroke(CommonUtils.dpToPx(1), selectColor);
        GradientDrawable unselectDrawable = new GradientDrawable();
        unselectDrawable.setShape(GradientDrawable.RECTANGLE);
        unselectDrawable.setCornerRadius(CommonUtils.dpToPx(4));
        unselectDrawable.setColor(Color.WHITE);
        unselectDrawable.setStroke(CommonUtils.dpToPx(0.5f), unselectColor);
        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it has to be added after the selected entry, or the selected look would never
        // show.
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, selectDrawable);
        backgroundDrawable.addState(new int[]{}, unselectDrawable);
        frameLayout.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Wires the selected bar. Its text button opens the same panel as the default bar's text
     * button, and its four style buttons send the same commands as the text panel's style buttons.
     */
    private void initSelectedBar() {
        selectedBar = (LinearLayout) findViewById(R.id.selected_bar);
        selectedTextEdit = (FrameLayout) findViewById(R.id.selected_text_edit);
        selectedTextEdit.setOnClickListener(this);
        selectedTextEditIndicator = findViewById(R.id.selected_text_edit_ida);
        selectedBoldEdit = (FrameLayout) findViewById(R.id.selected_bold_edit);
        selectedItalicEdit = (FrameLayout) findViewById(R.id.selected_italic_edit);
        selectedUnderlineEdit = (FrameLayout) findViewById(R.id.selected_underline_edit);
        selectedStrikeEdit = (FrameLayout) findViewById(R.id.selected_strike_edit);
        selectedBoldEdit.setOnTouchListener(scaleTouchListener);
        selectedItalicEdit.setOnTouchListener(scaleTouchListener);
        selectedUnderlineEdit.setOnTouchListener(scaleTouchListener);
        selectedStrikeEdit.setOnTouchListener(scaleTouchListener);
        selectedBoldEdit.setOnClickListener(this);
        selectedItalicEdit.setOnClickListener(this);
        selectedUnderlineEdit.setOnClickListener(this);
        selectedStrikeEdit.setOnClickListener(this);
    }

    /**
     * Wires the default bar. It also locates funcLayout and registers this view as its
     * OnFuncChangeListener, so funcLayout can call showIndicator and onFuncKeyChanged back.
     */
    private void initDefaultBar() {
        defaultBar = (LinearLayout) findViewById(R.id.default_bar);
        funcLayout = (FuncLayout) findViewById(R.id.ly_kvml);
        funcLayout.setOnFuncChangeListener(this);
        keyboardEdit = (FrameLayout) findViewById(R.id.keyboard_edit);
        keyboardEdit.setOnClickListener(this);
        keyboardEditIndicator = findViewById(R.id.keyboard_edit_ida);
        defaultTextEdit = (FrameLayout) findViewById(R.id.default_text_edit);
        defaultTextEdit.setOnClickListener(this);
        defaultTextEditIndicator = findViewById(R.id.default_text_edit_ida);
        defaultBulletEdit = (FrameLayout) findViewById(R.id.default_bullet_edit);
        defaultBulletEdit.setOnClickListener(this);
        defaultBulletEditIndicator = findViewById(R.id.default_bullet_edit_ida);
        defaultImageEdit = (FrameLayout) findViewById(R.id.default_image_edit);
        defaultImageEdit.setOnClickListener(this);
        defaultImageEditIndicator = findViewById(R.id.default_image_edit_ida);
        defaultImageIcon = (ImageView) findViewById(R.id.default_image_edit_icon);
        undoButton = (FrameLayout) findViewById(R.id.default_undo_edit);
        redoButton = (FrameLayout) findViewById(R.id.default_redo_edit);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
    }

    /**
     * Rebuilds every button from scratch: it resets to the baseline, then applies each recognized
     * key. Keys are matched case-insensitively and unknown keys are ignored. If parsing yields an
     * empty or missing map, the baseline is left as it is. Header and indent values are cast to
     * Integer; color, align and list values are cast to String.
     */
    public void setFormatState(String stateString) {
        // header bold italic underline strike color align list indent blockquote
        resetFormatState();
        Map<String, Object> formatMap = JsonUtils.fromJsonMap(stateString);
        if (EmptyUtils.isNotEmpty(formatMap)) {
            Set<Map.Entry<String, Object>> entrySet = formatMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Bold is shown only when no header key is present. Together with the header
                // branch clearing bold, this gives the same result in any map iteration order.
                // Example: {"bold":true,"header":2} selects header 2 and leaves bold unselected
                // and disabled at alpha 0.3.
                if ("bold".equalsIgnoreCase(key)) {
                    if (!formatMap.containsKey("header")) {
                        boldButton.setSelected(true);
                        selectedBoldEdit.setSelected(true);
                    }
                } else if ("italic".equalsIgnoreCase(key)) {
                    italicButton.setSelected(true);
                    selectedItalicEdit.setSelected(true);
                } else if ("underline".equalsIgnoreCase(key)) {
                    underlineButton.setSelected(true);
                    selectedUnderlineEdit.setSelected(true);
                } else if ("strike".equalsIgnoreCase(key)) {
                    strikeButton.setSelected(true);
                    selectedStrikeEdit.setSelected(true);
                } else if ("header".equalsIgnoreCase(key)) {
                    defaultHeaderText.setSelected(false);
                    // A header value outside 1 to 5 leaves all five header texts unselected, and
                    // the default text is unselected as well.
                    int headerValue = (Integer) value;
                    if (headerValue == 1) {
                        header1Text.setSelected(true);
                    } else if (headerValue == 2) {
                        header2Text.setSelected(true);
                    } else if (headerValue == 3) {
                        header3Text.setSelected(true);
                    } else if (headerValue == 4) {
                        header4Text.setSelected(true);
                    } else if (headerValue == 5) {
                        header5Text.setSelected(true);
                    }
                    // An active header disables bold in both bars, so neither bold button can send
                    // a command while the header applies.
                    boldButton.setSelected(false);
                    boldInnerIcon.setAlpha(0.3f);
                    boldButton.setEnabled(false);
                    selectedBoldEdit.setSelected(false);
                    selectedBoldEdit.setAlpha(0.3f);
                    selectedBoldEdit.setEnabled(false);
                } else if ("color".equalsIgnoreCase(key)) {
                    // The value is compared case-insensitively with each swatch tag in turn, and
                    // only the first match is selected. A color with no matching swatch leaves all
                    // twelve unselected.
                    String colorValue = (String) value;
                    if (colorValue.equalsIgnoreCase((String) color1.getTag())) {
                        color1.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color2.getTag())) {
                        color2.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color3.getTag())) {
                        color3.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color4.getTag())) {
                        color4.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color5.getTag())) {
                        color5.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color6.getTag())) {
                        color6.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color7.getTag())) {
                        color7.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color8.getTag())) {
                        color8.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color9.getTag())) {
                        color9.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color10.getTag())) {
                        color10.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color11.getTag())) {
                        color11.setSelected(true);
                    } else if (colorValue.equalsIgnoreCase((String) color12.getTag())) {
                        color12.setSelected(true);
                    }
                } else if ("align".equalsIgnoreCase(key)) {
                    // Any align key first clears the default left selection. A value other than
                    // center, right or justify then leaves none of the four buttons selected.
                    alignLeftButton.setSelected(false);
                    String alignValue = (String) value;
                    if ("center".equalsIgnoreCase(alignValue)) {
                        alignCenterButton.setSelected(true);
                    } else if ("right".equalsIgnoreCase(alignValue)) {
                        alignRightButton.setSelected(true);
                    } else if ("justify".equalsIgnoreCase(alignValue)) {
                        alignJustifyButton.setSelected(true);
                    }
                } else if ("list".equalsIgnoreCase(key)) {
                    String listValue = (String) value;
                    if ("bullet".equalsIgnoreCase(listValue)) {
                        bulletButton.setSelected(true);
                    } else if ("ordered".equalsIgnoreCase(listValue)) {
                        orderedButton.setSelected(true);
                    }
                } else if ("indent".equalsIgnoreCase(key)) {
                    // A value of 8 disables the increase button and dims its icon. Any indent
                    // value enables decrease. Example: indent 3 leaves both buttons enabled;
                    // indent 8 enables only decrease.
                    int indentValue = (Integer) value;
                    if (indentValue == 8) {
                        rightIndentIcon.setAlpha(0.3f);
                        rightIndentButton.setEnabled(false);
                    }
                    leftIndentIcon.setAlpha(0.6f);
                    leftIndentButton.setEnabled(true);
                } else if ("blockquote".equalsIgnoreCase(key)) {
                    blockquoteButton.setSelected(true);
                }
            }
        }
    }

    /**
     * Compared case-insensitively. Any other string, including null, shows the default bar.
     */
    public void setBarMode(String mode) {
        if ("selected".equalsIgnoreCase(mode)) {
            selectedBar.setVisibility(VISIBLE);
            defaultBar.setVisibility(GONE);
        } else {
            selectedBar.setVisibility(GONE);
            defaultBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Gives undo and redo the shared enabled look. Nothing in this view disables them again.
     */
    public void enableUndoRedo() {
        undoButton.setAlpha(0.6f);
        redoButton.setAlpha(0.6f);
        undoButton.setEnabled(true);
        redoButton.setEnabled(true);
    }

    /**
     * The key given here is the one later passed to showFuncView and to showIndicator for the
     * panel.
     */
    public void addFuncView(int key, View view) {
        funcLayout.addFuncView(key, view);
    }

    /**
     * Hides the soft keyboard and every panel, then clears all indicators, so no bar button
     * appears active.
     */
    public void resetKeyboard() {
        KeyboardUtils.hideKeyboard(this);
        funcLayout.hideAllFuncView();
        hideIndicators();
    }

    /**
     * View.isShown is true only when funcLayout and all of its ancestors are visible.
     */
    public boolean isFuncShown() {
        return funcLayout.isShown();
    }

    private void hideIndicators() {
        selectedTextEditIndicator.setVisibility(GONE);
        keyboardEditIndicator.setVisibility(GONE);
        defaultTextEditIndicator.setVisibility(GONE);
        defaultBulletEditIndicator.setVisibility(GONE);
        defaultImageEditIndicator.setVisibility(GONE);
    }

    /**
     * Passes along whether the soft keyboard is currently up, as tracked by AutoHeightLayout, so
     * that funcLayout can decide how to swap between keyboard and panel.
     */
    protected void showFuncView(int key) {
        funcLayout.toggleFuncView(key, isKeyboardPopped());
    }

    /**
     * Clears every indicator first, so at most one group is lit. The text key lights the
     * indicators in both bars; a key not listed leaves everything hidden.
     */
    @Override
    public void showIndicator(int key) {
        hideIndicators();
        switch (key) {
            case FUNC_TYPE_TEXT_EDIT:
                selectedTextEditIndicator.setVisibility(VISIBLE);
                defaultTextEditIndicator.setVisibility(VISIBLE);
                break;
            case FUNC_TYPE_BULLET_EDIT:
                defaultBulletEditIndicator.setVisibility(VISIBLE);
                break;
            case FUNC_TYPE_IMAGE_EDIT:
                defaultImageEditIndicator.setVisibility(VISIBLE);
                break;
            case FUNC_TYPE_KEYBOARD:
                keyboardEditIndicator.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Called through FuncLayout.OnFuncChangeListener and forwarded straight back to funcLayout to
     * switch the active key.
     */
    @Override
    public void onFuncKeyChanged(int key) {
        funcLayout.changeFuncKey(key);
    }

    /**
     * After the superclass handles the new keyboard height, the func area is made visible. The
     * keyboard is recorded as the current key, so a later keyboard hide can tell that no panel was
     * open.
     */
    @Override
    public void onKeyboardShown(int height) {
        super.onKeyboardShown(height);
        funcLayout.setVisibility(true);
        funcLayout.currentFuncKey = FUNC_TYPE_KEYBOARD;
        showIndicator(FUNC_TYPE_KEYBOARD);
    }

    /**
     * When no panel is showing, the full reset runs. Otherwise the indicator is moved to the panel
     * that stays open in place of the keyboard.
     */
    @Override
    public void onKeyboardHidden() {
        super.onKeyboardHidden();
        if (funcLayout.isFuncViewHidden()) {
            resetKeyboard();
        } else {
            showIndicator(funcLayout.getCurrentFuncKey());
        }
    }

    /**
     * Adds a listener to funcLayout's listeners rather than replacing one.
     */
    public void setFuncStateListener(FuncLayout.FuncLayoutListener listener) {
        funcLayout.addFuncLayoutListener(listener);
    }

    /**
     * Routes taps by view id, following three patterns. The toggles (bold, italic, underline,
     * strike, list and blockquote) send false when already selected, and their on-value otherwise.
     * The radio groups (align, color and header) send only when the tapped button is not already
     * selected. The action buttons open panels, send commands or call the pickers. None of these
     * cases changes a button's selected state; that waits for the next setFormatState.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bem_bullet:
                formatParams.clear();
                // Tapping a selected bullet button sends formatName "list" with formatValue false.
                // Otherwise it sends "bullet", which also switches an ordered list to a bullet
                // list.
                if (bulletButton.isSelected()) {
                    formatParams.put("formatName", "list");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "list");
                    formatParams.put("formatValue", "bullet");
                }
                notifyFormatChanged();
                break;
            case R.id.bem_center_align:
                formatParams.clear();
                if (!alignCenterButton.isSelected()) {
                    formatParams.put("formatName", "align");
                    formatParams.put("formatValue", "center");
                    notifyFormatChanged();
                }
                break;
            case R.id.bem_justify_align:
                formatParams.clear();
                if (!alignJustifyButton.isSelected()) {
                    formatParams.put("formatName", "align");
                    formatParams.put("formatValue", "justify");
                    notifyFormatChanged();
                }
                break;
            case R.id.bem_left_align:
                formatParams.clear();
                // Left alignment is requested by sending false rather than "left", the same value
                // that removes any alignment.
                if (!alignLeftButton.isSelected()) {
                    formatParams.put("formatName", "align");
                    formatParams.put("formatValue", false);
                    notifyFormatChanged();
                }
                break;
            case R.id.bem_ordered:
                formatParams.clear();
                if (orderedButton.isSelected()) {
                    formatParams.put("formatName", "list");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "list");
                    formatParams.put("formatValue", "ordered");
                }
                notifyFormatChanged();
                break;
            case R.id.bem_right_align:
                formatParams.clear();
                if (!alignRightButton.isSelected()) {
                    formatParams.put("formatName", "align");
                    formatParams.put("formatValue", "right");
                    notifyFormatChanged();
                }
                break;
            case R.id.bem_right_indent:
                formatParams.clear();
                // Indent steps are relative strings, "+1" here and "-1" below. Their limits are
                // kept only through the enabled state that setFormatState gives the two buttons.
                formatParams.put("formatName", "indent");
                formatParams.put("formatValue", "+1");
                notifyFormatChanged();
                break;
            case R.id.bem_left_indent:
                formatParams.clear();
                formatParams.put("formatName", "indent");
                formatParams.put("formatValue", "-1");
                notifyFormatChanged();
                break;
            case R.id.color1_inner:
                formatParams.clear();
                // The swatch tag object is sent as is as the color value, and the value in
                // setFormatState is matched against those same tags.
                if (!color1.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color1.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color2_inner:
                formatParams.clear();
                if (!color2.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color2.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color3_inner:
                formatParams.clear();
                if (!color3.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color3.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color4_inner:
                formatParams.clear();
                if (!color4.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color4.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color5_inner:
                formatParams.clear();
                if (!color5.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color5.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color6_inner:
                formatParams.clear();
                if (!color6.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color6.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color7_inner:
                formatParams.clear();
                if (!color7.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color7.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color8_inner:
                formatParams.clear();
                if (!color8.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color8.getTag());
                    notifyFormatChanged();
                }
                break;

            case R.id.color9_inner:
                formatParams.clear();
                if (!color9.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color9.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color10_inner:
                formatParams.clear();
                if (!color10.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color10.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color11_inner:
                formatParams.clear();
                if (!color11.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color11.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.color12_inner:
                formatParams.clear();
                if (!color12.isSelected()) {
                    formatParams.put("formatName", "color");
                    formatParams.put("formatValue", color12.getTag());
                    notifyFormatChanged();
                }
                break;
            case R.id.default_text_edit:
            // Both bars' text buttons open the text panel and request a height of 279dp.
            // setFuncViewHeight does nothing in this class, so the height takes effect only where
            // a subclass overrides it.
            case R.id.selected_text_edit:
                showFuncView(FUNC_TYPE_TEXT_EDIT);
                setFuncViewHeight(CommonUtils.dpToPx(279f));
                break;
            case R.id.default_undo_edit:
                // Undo and redo send bare commands, not formatText, and they do not use
                // formatParams.
                if (EmptyUtils.isNotEmpty(keyBoardListener)) {
                    keyBoardListener.onCommand("undo()");
                }
                break;
            case R.id.default_redo_edit:
                if (EmptyUtils.isNotEmpty(keyBoardListener)) {
                    keyBoardListener.onCommand("redo()");
                }
                break;
            case R.id.default_bullet_edit:
                showFuncView(FUNC_TYPE_BULLET_EDIT);
                setFuncViewHeight(CommonUtils.dpToPx(279f));
                break;
            case R.id.default_image_edit:
                showFuncView(FUNC_TYPE_IMAGE_EDIT);
                setFuncViewHeight(CommonUtils.dpToPx(279f));
                break;
            case R.id.keyboard_edit:
                // Only toggles the soft keyboard. The indicator follows later through
                // onKeyboardShown or onKeyboardHidden.
                KeyboardUtils.toggleKeyboard();
                break;
            case R.id.selected_bold_edit:
                formatParams.clear();
                // Reads selectedBoldEdit's state, which setFormatState keeps in step with
                // boldButton. Under a header this button is disabled, so this case cannot run.
                if (selectedBoldEdit.isSelected()) {
                    formatParams.put("formatName", "bold");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "bold");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.selected_italic_edit:
                formatParams.clear();
                if (selectedItalicEdit.isSelected()) {
                    formatParams.put("formatName", "italic");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "italic");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.selected_underline_edit:
                formatParams.clear();
                if (selectedUnderlineEdit.isSelected()) {
                    formatParams.put("formatName", "underline");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "underline");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.selected_strike_edit:
                formatParams.clear();
                if (selectedStrikeEdit.isSelected()) {
                    formatParams.put("formatName", "strike");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "strike");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.tem_bold:
                formatParams.clear();
                if (boldButton.isSelected()) {
                    formatParams.put("formatName", "bold");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "bold");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.tem_italic:
                formatParams.clear();
                if (italicButton.isSelected()) {
                    formatParams.put("formatName", "italic");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "italic");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.tem_underline:
                formatParams.clear();
                if (underlineButton.isSelected()) {
                    formatParams.put("formatName", "underline");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "underline");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.tem_strike:
                formatParams.clear();
                if (strikeButton.isSelected()) {
                    formatParams.put("formatName", "strike");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "strike");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.tem_h1:
                formatParams.clear();
                // Tapping the header that is already selected sends nothing. The default text
                // below removes the header by sending false.
                if (!header1Text.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", 1);
                    notifyFormatChanged();
                }
                break;
            case R.id.tem_h2:
                formatParams.clear();
                if (!header2Text.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", 2);
                    notifyFormatChanged();
                }
                break;
            case R.id.tem_h3:
                formatParams.clear();
                if (!header3Text.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", 3);
                    notifyFormatChanged();
                }
                break;
            case R.id.tem_h4:
                formatParams.clear();
                if (!header4Text.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", 4);
                    notifyFormatChanged();
                }
                break;
            case R.id.tem_h5:
                formatParams.clear();
                if (!header5Text.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", 5);
                    notifyFormatChanged();
                }
                break;
            case R.id.tem_default:
                formatParams.clear();
                if (!defaultHeaderText.isSelected()) {
                    formatParams.put("formatName", "header");
                    formatParams.put("formatValue", false);
                    notifyFormatChanged();
                }
                break;
            case R.id.iem_blockquote:
                formatParams.clear();
                // Blockquote is a toggle like bold, sending true or false depending on the current
                // selection.
                if (blockquoteButton.isSelected()) {
                    formatParams.put("formatName", "blockquote");
                    formatParams.put("formatValue", false);
                } else {
                    formatParams.put("formatName", "blockquote");
                    formatParams.put("formatValue", true);
                }
                notifyFormatChanged();
                break;
            case R.id.iem_cloud_pan:
                // Reached only when the cloud button is visible, which setKeyBoardCloudListener
                // ties to a listener being present.
                if (EmptyUtils.isNotEmpty(cloudPanListener)) {
                    cloudPanListener.onCloudPanClick();
                }
                break;
            case R.id.iem_camera:
                if (EmptyUtils.isNotEmpty(keyBoardListener)) {
                    keyBoardListener.onCameraPick();
                }
                break;
            case R.id.iem_photo:
                if (EmptyUtils.isNotEmpty(keyBoardListener)) {
                    keyBoardListener.onPhotoPick();
                }
                break;
        }
        // Runs after the switch for every click, including taps on already-selected radio buttons
        // that sent nothing.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Wraps the JSON form of formatParams as "formatText(<json>)". Example: tapping H2 sends
     * formatText with formatName "header" and formatValue 2. With no listener, the command is
     * dropped.
     */
    private void notifyFormatChanged() {
        if (EmptyUtils.isNotEmpty(keyBoardListener)) {
            keyBoardListener.onCommand("formatText(" + JsonUtils.toJson(formatParams) + ")");
        }
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        this.keyBoardListener = listener;
    }

    /**
     * Shows the cloud button's row and swaps in the add-style image icon when a listener is given;
     * with null it hides the row and restores the plain icon. The parent of cloudPanButton must be
     * a LinearLayout for the cast to hold.
     */
    public void setKeyBoardCloudListener(CloudPanListener listener) {
        this.cloudPanListener = listener;
        if (EmptyUtils.isNotEmpty(cloudPanListener)) {
            ((LinearLayout)cloudPanButton.getParent()).setVisibility(VISIBLE);
            defaultImageIcon.setImageResource(R.drawable.image_format_add_icon);
        } else {
            ((LinearLayout)cloudPanButton.getParent()).setVisibility(GONE);
            defaultImageIcon.setImageResource(R.drawable.image_format_icon);
        }
    }

    /**
     * Empty hook, called with the panel height each time a panel is opened from onClick.
     */
    protected void setFuncViewHeight(int height) {
    }

    /**
     * Receives the toolbar's actions. onCommand gets call-style strings ("undo()", "redo()" or
     * "formatText(<json>)"), and the pickers are called from the image panel.
     */
    public interface KeyBoardListener {

        void onCommand(String command);

        void onPhotoPick();

        void onCameraPick();

    }

    /**
     * Separate from KeyBoardListener, because setting it also decides whether the cloud button is
     * shown at all.
     */
    public interface CloudPanListener {
        void onCloudPanClick();
    }

}
