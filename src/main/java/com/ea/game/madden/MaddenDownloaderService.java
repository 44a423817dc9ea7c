package com.ea.game.madden;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that fetches the game's expansion file.
 */
public class MaddenDownloaderService extends DownloaderService
{
}
