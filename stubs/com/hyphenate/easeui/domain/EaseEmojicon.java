// Stand-in for the chat UI kit (EaseUI): a big expression; the stand-in input menu offers none.
package com.hyphenate.easeui.domain;

public class EaseEmojicon {
}
