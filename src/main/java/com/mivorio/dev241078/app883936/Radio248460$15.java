/*
 * Listener for a stream info download on one audio item: on success it passes the item and result
 * to the outer object's showTrackInfo.
 */
package com.mivorio.dev241078.app883936;

	final class Radio248460$15 implements StreamInfoTask.DownloadListener
	{
		final Radio248460 outer;
		final AudioItem item;


		Radio248460$15(Radio248460 param, AudioItem audioItem)
		{
			outer = param;
			item = audioItem;
		}


		@Override
		public final void onDownloadComplete(StationInfo stationInfo)
		{
			outer.showTrackInfo(item, stationInfo);
		}


		@Override
		public final void onDownloadFailed(String html, int length)
		{
			// Keep the HTML for these two result codes
			if(length == -3
				|| length == -1)
			{
				// Only failures reported with length -3 or -1 keep their HTML; other failures are
				// ignored.
				outer.lastBad7Html = html;
			}
		}
	}
