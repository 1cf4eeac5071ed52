/*
 * Bottom-navigation highlighting for activities built on BaseActivity.
 * setLinearLayoutInIamgeViewAndTextViewColor first resets every sibling tab in the parent
 * LinearLayout to its normal icon and text color. It then gives the chosen tab the hover text
 * color and the drawable the caller passes. Both methods expect each tab to be a LinearLayout
 * whose child 0 is an ImageView, or a FrameLayout wrapping one, and whose child 1 is a TextView.
 * An EnumMain value is kept through a plain getter and setter.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.bean.EnumMain;

public class FoxBaseActivity extends BaseActivity
{
    /**
     * Package-private with no default value; it stays null until setEnumMain is called.
     */
    EnumMain enumMain;

    /**
     * currentLinearLayoutForID is a drawable resource id, not a view id, and becomes the selected
     * tab's icon. Resetting all tabs first removes the highlight from the previously selected tab.
     */
    protected void setLinearLayoutInIamgeViewAndTextViewColor(Context context, LinearLayout currentLinearLayout, int currentLinearLayoutForID)
    {
        setLinearLayoutAllIamgeViewAndTextViewColor(currentLinearLayout, context);
        FrameLayout frameLayout;
        ImageView imageView;
        TextView tv;
        // For a FrameLayout-wrapped icon, the FrameLayout's second child, a TextView, is hidden
        // when its tab is selected.
        if (currentLinearLayout.getChildAt(0) instanceof FrameLayout)
        {
            frameLayout = (FrameLayout) currentLinearLayout.getChildAt(0);
            TextView textView2 = (TextView) frameLayout.getChildAt(1);
            textView2.setVisibility(View.GONE);
            imageView = (ImageView) frameLayout.getChildAt(0);
            tv = (TextView) currentLinearLayout.getChildAt(1);
        } else
        {
            imageView = (ImageView) currentLinearLayout.getChildAt(0);
            tv = (TextView) currentLinearLayout.getChildAt(1);
        }
        Resources resource = context.getResources();
        ColorStateList csl = resource.getColorStateList(R.color.bottom_navigation_menu_text_hover_color);
        tv.setTextColor(csl);
        Drawable drawable = resource.getDrawable(currentLinearLayoutForID);
        imageView.setImageDrawable(drawable);
    }

    protected void setLinearLayoutAllIamgeViewAndTextViewColor(LinearLayout currentLinearLayout, Context context)
    {
        // Normal icons in tab order (life, dribs and drabs, message, my); the tab at parent index
        // i takes ayydrawable[i], so the parent can have at most four children.
        int[] ayydrawable =
        { R.drawable.bottom_navigation_menu_life_normal, R.drawable.bottom_navigation_menu_dribs_and_drabs_normal, R.drawable.bottom_navigation_menu_message_normal, R.drawable.bottom_navigation_menu_my_normal };

        // Tabs are reached through the given tab's parent, which must be a LinearLayout whose
        // children are all LinearLayouts.
        LinearLayout parentView = (LinearLayout) currentLinearLayout.getParent();
        for (int i = 0; i < parentView.getChildCount(); i++)
        {
            LinearLayout linearLayout = (LinearLayout) parentView.getChildAt(i);
            ImageView childImageView;
            TextView childTxtTextView;
            FrameLayout childFrameLayout;
            // The layout is chosen by position here, not by instanceof. Tabs 1 to 3 must wrap
            // their icon in a FrameLayout, and tab 0 must hold a bare ImageView.
            if (i == 1 || i == 2 || i == 3)
            {
                childFrameLayout = (FrameLayout) linearLayout.getChildAt(0);
                childImageView = (ImageView) childFrameLayout.getChildAt(0);
                childTxtTextView = (TextView) linearLayout.getChildAt(1);
            } else
            {
                childImageView = (ImageView) linearLayout.getChildAt(0);
                childTxtTextView = (TextView) linearLayout.getChildAt(1);
            }

            Resources resource = context.getResources();
            ColorStateList csl = resource.getColorStateList(R.color.bottom_navigation_menu_text_normal_color);
            childTxtTextView.setTextColor(csl);
            Drawable drawable = resource.getDrawable(ayydrawable[i]);
            childImageView.setImageDrawable(drawable);
        }
    }

    public void setEnumMain(EnumMain enumMain)
    {
        this.enumMain = enumMain;
    }

    public EnumMain getEnumMain()
    {
        return enumMain;
    }

}
