/*
 * Single-method contract: implementers supply getManagerControlIF as a primitive long, never null.
 */
package com.jalnolix.eclipseplugin;

public interface IJalnolixProductIntegration 
{
	long getManagerControlIF();
}
