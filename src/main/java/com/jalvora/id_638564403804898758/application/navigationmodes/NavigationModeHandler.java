/*
 * Maps a navigation-mode string to the activity class that presents it.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes;

public class NavigationModeHandler {

    public static Class getClassForNavMode(String navMode){
        Class modeClass;

        switch(navMode){

            case "slideright":
                modeClass = MainViewAppSlidingMenu.class;
                break;

            case "gridmenu":
                modeClass = MainViewAppGridMenu.class;
                break;

            case "NOT_IMPLEMENTED_swipetabs":
                modeClass = MainViewAppSwipeTabs.class;
                break;

            // Any other string, including plain "swipetabs", falls back to the sliding menu; a
            // null mode throws NullPointerException in the switch.
            default:
                modeClass = MainViewAppSlidingMenu.class;
                break;

        }
        return modeClass;
    }
}
