package net.s17s.s17ray.data

/** One line of the main screen's news ticker: a server notice's id and title. */
data class NewsItem(val id: Int, val title: String)
