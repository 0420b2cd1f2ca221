// Stand-in for the platform's message center: keeps each message in its own table and prints it.
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;

import kd.bos.host.Db;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /**
     * Only stores the message in a table and prints it, whereas the platform's message center
     * delivers it to the users.
     */
    public static Object sendMessage(MessageInfo msg) {
        Db.ensure("create table if not exists t_host_message (fid bigint primary key, ftag varchar(200), ftitle varchar(500),"
                + " fcontent varchar(2000), fcontenturl varchar(1000), fuserids varchar(500), ftype varchar(50), fsendtime timestamp)");
        long id = DBServiceHelper.genGlobalLongId();
        String userIds = String.valueOf(msg.getUserIds());
        Db.update("insert into t_host_message values (?, ?, ?, ?, ?, ?, ?, ?)", id, msg.getTag(), msg.getTitle(), msg.getContent(),
                msg.getContentUrl(), userIds, msg.getType(), new Timestamp(System.currentTimeMillis()));
        System.out.println("MESSAGE to " + userIds + " [" + msg.getTag() + "] " + msg.getTitle() + " " + msg.getContentUrl());
        return id;
    }
}
