// Stand-in for ChatKit's IMessage (com.stfalcon.chatkit), which is not served for this build.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * A message shown by the message list: its text, author and time.
 */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
