/*
 * Pairs a FoxMsg with a SlideView in two public fields.
 */
package com.valvatra.newfoxlife.msg;

import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.userControls.SlideView;

public class MessageItem
{
 public FoxMsg foxMsg;
 public SlideView slideView;
}
