/*
 * Describes the app configuration JSON as nested classes: the root holds name, id, login, design
 * and start, and design branches into icon, splash, content colors and fonts, the menu and a css
 * string. Classes keep fields with getters and no setters or constructors, so values are filled by
 * reflection, as Gson does, from JSON keys matching field names exactly; an absent key leaves
 * null, false or 0.
 */
package com.jalvora.id_638564403804898758.application.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;

public class JsonHelper implements JsonDeserializer<Collection<?>>, Serializable{

    /**
     * Each of these may be null when the app JSON omits that key, so callers should check before
     * chaining getters such as getDesign().getMenu().
     */
    private String name;
    private String id;
    private Login login;
    private DesignHelper design;
    private Start start;

    @Override
    public Collection<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        return null;
    }

    public Login getLogin() {
        return login;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DesignHelper getDesign() {
        return design;
    }

    public Start getStart() {
        return start;
    }

    /**
     * Texts and image for the login screen; title and text are plain strings, and the image only
     * carries a url.
     */
    public class Login{
        private String title;
        private String text;
        private Image image;

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public Image getImage() {
            return image;
        }
    }

    /**
     * Splash images as an array in JSON order; a missing items key leaves the array null, not
     * empty.
     */
    public class Splash{
        private Image[] items;

        public Image[] getItems() {
            return items;
        }
    }

    /**
     * Font settings for menu entries, one for normal and one for selected text; the JSON keys must
     * be text and text_selected exactly.
     */
    public class MenuFonts{
        private FontProperties text;
        private FontProperties text_selected;

        public FontProperties getText() {
            return text;
        }

        public FontProperties getText_selected() {
            return text_selected;
        }
    }

    /**
     * Menu colors kept as raw strings; nothing here parses or checks them, so their format is
     * whatever the JSON holds.
     */
    public class MenuColors{
        private String background;
        private String text;
        private String text_selected;

        public String getBackground() {
            return background;
        }

        public String getText() {
            return text;
        }

        public String getText_selected() {
            return text_selected;
        }
    }

    /**
     * Shared by the icon, logo, login, splash and menu backgrounds; only a url is kept, with no
     * size.
     */
    public class Image{
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * Separate images for portrait and landscape orientation; either may be null on its own.
     */
    public class MenuBackground{
        private Image portrait;
        private Image landscape;

        public Image getPortrait() {
            return portrait;
        }

        public Image getLandscape() {
            return landscape;
        }
    }

    /**
     * Menu settings; the JSON key for the background must be background_image, matching the field
     * name.
     */
    public class Menu{
        private String layout;
        /**
         * A primitive, so an absent show key reads as false.
         */
        private boolean show;
        private MenuBackground background_image;
        private Image logo;
        private MenuColors colors;
        private MenuFonts fonts;

        public boolean isShow() {
            return show;
        }

        public String getLayout() {
            return layout;
        }

        public MenuBackground getBackground_image() {
            return background_image;
        }

        public Image getLogo() {
            return logo;
        }

        public MenuColors getColors() {
            return colors;
        }

        public MenuFonts getFonts() {
            return fonts;
        }
    }

    /**
     * A font name with a size; size is an int and reads 0 when absent.
     */
    public class FontProperties{
        String name;
        int size;

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Fonts for content areas, one FontProperties per text role; each role is independent and may
     * be null.
     */
    public class Fonts{
        private FontProperties topbar;
        private FontProperties title;
        private FontProperties subtitle;
        private FontProperties text;
        private FontProperties detail;
        private FontProperties button;

        public FontProperties getTopbar() {
            return topbar;
        }

        public FontProperties getTitle() {
            return title;
        }

        public FontProperties getSubtitle() {
            return subtitle;
        }

        public FontProperties getText() {
            return text;
        }

        public FontProperties getDetail() {
            return detail;
        }

        public FontProperties getButton() {
            return button;
        }
    }

    /**
     * Content colors kept as strings under snake_case keys such as topbar_background and
     * button_text, which must match the JSON exactly.
     */
    public class Colors{
        private String topbar_background;
        private String topbar_title;
        private String topbar_buttons;
        private String background;
        private String foreground;
        private String title;
        private String subtitle;
        private String text;
        private String link;
        private String detail;
        private String button_background;
        private String button_text;
        private String input_background;
        private String input_text;

        public String getTopbar_background() {
            return topbar_background;
        }

        public String getTopbar_title() {
            return topbar_title;
        }

        public String getTopbar_buttons() {
            return topbar_buttons;
        }

        public String getBackground() {
            return background;
        }

        public String getForeground() {
            return foreground;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }

        public String getDetail() {
            return detail;
        }

        public String getButton_background() {
            return button_background;
        }

        public String getButton_text() {
            return button_text;
        }

        public String getInput_background() {
            return input_background;
        }

        public String getInput_text() {
            return input_text;
        }


    }
    /**
     * Groups the content colors and fonts, separate from the menu's own colors and fonts.
     */
    public class Content{
        private Colors colors;
        private Fonts fonts;

        public Colors getColors() {
            return colors;
        }

        public Fonts getFonts() {
            return fonts;
        }
    }

    /**
     * Target of the root design key; holds every visual setting the app JSON defines, plus css
     * kept as one unparsed string.
     */
    public class DesignHelper{
        private Image icon;
        private Splash splash;
        private Content content;
        private Menu menu;
        private String css;

        public Image getIcon() {
            return icon;
        }

        public Splash getSplash() {
            return splash;
        }

        public Content getContent() {
            return content;
        }

        public Menu getMenu() {
            return menu;
        }

        public String getCss() {
            return css;
        }
    }

    /**
     * Target of the start key: an id and a type, both plain strings left unchecked here.
     */
    public class Start{
        private String id;
        private String type;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }
}
