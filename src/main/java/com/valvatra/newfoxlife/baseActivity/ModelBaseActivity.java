/*
 * Subclass of BaseActivity with no members of its own; it inherits the loading dialog and
 * lifecycle handling unchanged.
 */
package com.valvatra.newfoxlife.baseActivity;

public class ModelBaseActivity extends BaseActivity
{

}
