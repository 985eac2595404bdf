package com.jalvora.id_638564403804898758.modules.mWeb;

import com.jalvora.id_638564403804898758.modules.GenericWebFragment;

/**
 * Web module: GenericWebFragment showing the module's classes.content[0].url, which its
 * onRedrawView loads.
 */
public class MWeb extends GenericWebFragment {
}
