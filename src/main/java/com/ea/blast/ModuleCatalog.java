package com.ea.blast;

/**
 * Module type ids by which the engine tells its input senders apart.
 */
public class ModuleCatalog
{
	public static final int kModuleTypeIdPhysicalKeyboard = 1;
	public static final int kModuleTypeIdVirtualKeyboard  = 2;
}
