/*
 * Empty class: it declares no fields, methods or constructors of its own.
 */
package com.valvatra.newfoxlife.baseActivity;

public class FSHSharedCollections
{
}
