package com.taobao.pandora.api;

/**
 * Stand-in for the plug-in container's command-provider marker: the container calls a provider's
 * public "_name" methods as its commands and getHelp() for their list.
 */
public interface CommandProvider {
}
