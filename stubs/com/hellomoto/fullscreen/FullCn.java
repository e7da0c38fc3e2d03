/*
 * Stand-in for a phone maker's full-screen class, which no registry serves. The game imports
 * it and never uses it, so it is empty.
 */
package com.hellomoto.fullscreen;

public class FullCn
{
}
