/*
 * Inflates one settings row from setting_item_layout into this RelativeLayout and, when the view
 * is built from XML, shows or hides its parts from custom attributes. initLayout must run before
 * initAttr, because initAttr uses the view references that initLayout stores. Callers then reach
 * the checkbox and the right-hand text through the public methods, which work whether those parts
 * are visible or not.
 */
package com.android.rcc.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.android.keepband.R;

public class SettingItemView extends RelativeLayout{
    private ImageView leftIcon;
    private TextView centerTitle;
    private View rightBack,topLine,topShortLine,bottomLine,bottomShortLine;
    private TextView rightTv;
    private CheckBox rightCh;
    /**
     * This constructor skips initAttr, so every part keeps the visibility set in the layout file
     * and the left icon is not hidden.
     */
    public SettingItemView(Context context) {
        super(context);
        initLayout(context);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
        initAttr(context,attrs);
    }

    private void initLayout(Context context){
        // Passing this as the root attaches the layout's children to this view and returns this,
        // so view and this search the same tree.
        View view = LayoutInflater.from(context).inflate(R.layout.setting_item_layout, this);
        topLine = view.findViewById(R.id.top_line);
        topShortLine = view.findViewById(R.id.top_short_line);
        bottomLine = view.findViewById(R.id.bottom_line);
        bottomShortLine = view.findViewById(R.id.bottom_short_line);

        leftIcon = (ImageView) view.findViewById(R.id.iv_left);
        centerTitle= (TextView) view.findViewById(R.id.tv_title);
        rightBack = view.findViewById(R.id.iv_right);
        rightCh = (CheckBox)findViewById(R.id.ch_select);
        topLine = view.findViewById(R.id.top_line);
        bottomLine = view.findViewById(R.id.bottom_line);
        rightTv = (TextView) view.findViewById(R.id.right_text);
    }

    private void initAttr(Context context,AttributeSet attrs){
        // With no attributes there is nothing to read, so every part keeps its layout defaults.
        if(attrs == null){
            return;
        }
        // indices below refer to entries of R.styleable.SettingItemView
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SettingItemView,0,0);
        int leftIconResId = typedArray.getResourceId(R.styleable.SettingItemView_leftIcon,0);
        // getResourceId returns the default 0 when leftIcon is absent, so the icon is removed from
        // the layout instead of leaving empty space.
        if(leftIconResId >0){
            leftIcon.setImageResource(leftIconResId);
        }else{
            leftIcon.setVisibility(View.GONE);
        }
        // If itemTitle is missing, getText returns null and the TextView shows empty text.
        centerTitle.setText(typedArray.getText(R.styleable.SettingItemView_itemTitle));

        // Each flag below defaults to false, so a part whose attribute is missing is GONE. For
        // example, a row that sets only itemTitle and rightArrow="true" shows the title and the
        // arrow, plus the left icon if one is set.
        boolean showRightBack = typedArray.getBoolean(R.styleable.SettingItemView_rightArrow,false);
        rightBack.setVisibility(showRightBack?View.VISIBLE:View.GONE);

        boolean showTopLine = typedArray.getBoolean(R.styleable.SettingItemView_topLine,false);
        topLine.setVisibility(showTopLine?View.VISIBLE:View.GONE);
        boolean showTopShortLine = typedArray.getBoolean(R.styleable.SettingItemView_topShortLine,false);
        topShortLine.setVisibility(showTopShortLine?View.VISIBLE:View.GONE);
        boolean showBottomLine = typedArray.getBoolean(R.styleable.SettingItemView_bottomLine,false);
        bottomLine.setVisibility(showBottomLine?View.VISIBLE:View.GONE);
        boolean showBottomShortLine = typedArray.getBoolean(R.styleable.SettingItemView_bottomShortLine,false);
        bottomShortLine.setVisibility(showBottomShortLine?View.VISIBLE:View.GONE);
        boolean showRightCh = typedArray.getBoolean(R.styleable.SettingItemView_rightCheck,false);
        rightCh.setVisibility(showRightCh?View.VISIBLE:View.GONE);
        boolean showRightTv = typedArray.getBoolean(R.styleable.SettingItemView_rightText,false);
        rightTv.setVisibility(showRightTv?View.VISIBLE:View.GONE);
        // The TypedArray goes back to its pool here, so no reads may follow.
        typedArray.recycle();
    }
    /**
     * The listener fires on user taps and also when setChecked changes the state. Set it after any
     * initial setChecked call if that first change should not be reported.
     */
    public void setOnCheckListener(CompoundButton.OnCheckedChangeListener listener){
        rightCh.setOnCheckedChangeListener(listener);
    }
    public void setChecked(boolean checked){
        rightCh.setChecked(checked);
    }
    public CheckBox getRightCh(){
        return rightCh;
    }
    /**
     * The text changes even when rightTv is hidden, because visibility comes only from the
     * rightText attribute.
     */
    public void setRightTvValue(String value){
        rightTv.setText(value);
    }
}
