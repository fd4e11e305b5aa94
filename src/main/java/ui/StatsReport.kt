package ui

import com.galridex.reader.home.livesessions.LiveSessionResult

/** The live-session landing page's state: what the last fetch gave. */
class StatsReport(val result: LiveSessionResult?)
