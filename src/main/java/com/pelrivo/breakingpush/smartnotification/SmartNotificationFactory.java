/*
 * Empty abstract base type in the smart notification package, with no members.
 */
package com.pelrivo.breakingpush.smartnotification;

public abstract class SmartNotificationFactory
{
}
