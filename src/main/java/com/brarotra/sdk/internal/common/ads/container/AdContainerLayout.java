/*
 * Full-screen black frame that holds ad content with a text close button drawn over it. Content
 * added with addView(View) goes in at index 0, below the button, so the button stays the last
 * child and is drawn on top; a tap on it goes to AdContainerListener. Hiding the button with
 * setCloseVisible also makes canClose return false.
 */
package com.brarotra.sdk.internal.common.ads.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Full-screen frame for an ad with a close button on top, at the top right unless moved.
 */
public class AdContainerLayout extends FrameLayout
{
	private final Button closeButton;

	public AdContainerLayout(Context context, final AdContainerListener listener)
	{
		super(context);
		setBackgroundColor(Color.BLACK);
		closeButton = new Button(context);
		closeButton.setText("Close");
		closeButton.setTextColor(Color.WHITE);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
		// The empty state set matches every state, so it has to come after the pressed entry:
		// StateListDrawable uses the first entry that matches.
		background.addState(new int[0], new ColorDrawable(Color.DKGRAY));
		closeButton.setBackgroundDrawable(background);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onClose();
			}
		});
		// This call passes layout params and so uses a different overload from the addView(View)
		// below, which leaves the button as the last child.
		addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	@Override
	public void addView(View child)
	{
		// Ad content goes below the close button.
		addView(child, 0);
	}

	public void setCloseVisible(boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden button takes no space and canClose returns
		// false.
		closeButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setCloseGravity(int gravity)
	{
		((LayoutParams) closeButton.getLayoutParams()).gravity = gravity;
		// Params changed in place take effect only after requestLayout.
		closeButton.requestLayout();
	}

	/** The ad may be closed by the user only while its close button shows. */
	public boolean canClose()
	{
		return closeButton.getVisibility() == VISIBLE;
	}
}
