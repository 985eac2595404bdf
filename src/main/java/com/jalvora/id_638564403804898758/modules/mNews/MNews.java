package com.jalvora.id_638564403804898758.modules.mNews;

import com.jalvora.id_638564403804898758.modules.mrcap.news.MMrCapNews;

/**
 * News module: the list of classes.newsitem that MMrCapNews draws, under its own module type.
 */
public class MNews extends MMrCapNews {
}
