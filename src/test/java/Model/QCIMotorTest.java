/*
 * Tests QCIMotor's reading of text replies from the motor bus and the commands it builds. A reply
 * starting with '#' carries two hex words that are joined into one signed 32-bit value. Other
 * replies map to small negative codes. startDownFeed turns the default DownFeedSettings into
 * register write commands.
 */
package Model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

//Reading the QCI motors' replies and building the down feed program's registers
class QCIMotorTest
{
    QCIMotor top = new QCIMotor(QCIMotor.MotorPosition.TOP);

    @Test
    void updatePositionJoinsBothWordsAsASigned32BitValue()
    {
        // 0001 and 86A0 join to 0x000186A0, which is 100000. FFFF FF38 joins to 0xFFFFFF38, which
        // is -200 as a signed 32-bit value.
        assertEquals(0, top.updatePosition("# 1 000C 0001 86A0\r\n"));
        assertEquals(100000, top.getCurrentPos());
        assertEquals(0, top.updatePosition("# 1 000C FFFF FF38\r\n"));
        assertEquals(-200, top.getCurrentPos());
        // A '*' reply gives -1 and a reply too short to hold both words gives -2. Neither one
        // changes the stored position.
        assertEquals(-1, top.updatePosition("* 1\r\n"));
        assertEquals(-2, top.updatePosition("# 1"));
        assertEquals(-200, top.getCurrentPos(), "a bad reply leaves the position");
    }

    @Test
    void parseRegisterResponseFlagsMissingShortAndUnreadableReplies()
    {
        // A register read returns the joined value itself, so FFFF FFFB is -5. A null reply or one
        // not starting with '#' gives -1, "NO RESPONSE" gives -2, and a word that isn't hex gives
        // Long.MIN_VALUE.
        assertEquals(-5, top.parseRegisterResponse("# 1 000C FFFF FFFB\r\n"));
        assertEquals(1, top.parseRegisterResponse("# 1 000C 0000 0001\r\n"));
        assertEquals(-1, top.parseRegisterResponse(null));
        assertEquals(-1, top.parseRegisterResponse("! 1 000C 0000 0001"));
        assertEquals(-2, top.parseRegisterResponse("NO RESPONSE"));
        assertEquals(Long.MIN_VALUE, top.parseRegisterResponse("# 1 000C 00G0 0001"));
    }

    @Test
    void interpretTorqueResponseScalesTheTorqueWordAndFlagsBadReplies()
    {
        // 0x2710 is 10000 and comes out as 0.5, so the torque word is divided by 20000. Here a '!'
        // reply gives -2 and "NO RESPONSE" gives -1.
        assertEquals(0.5, top.interpretTorqueResponse("# 1 000C 0000 2710\r\n"), 1e-12);
        assertEquals(-2, top.interpretTorqueResponse("! 1\r\n"));
        assertEquals(-1, top.interpretTorqueResponse("NO RESPONSE"));
    }

    /**
     * The top head has 1,600,000 counts an inch (16000 for .010 in the app tests). Register 34
     * gets the total of 0.075 as 120000, register 29 gets 0.05 as 80000 and register 30 gets 0.016
     * as 25600. Registers 25 to 28 get speeds taken from the stage times.
     */
    @Test
    void startDownFeedWritesTravelsInCountsAndSpeedsFromTheStageTimes()
    {
        //defaults: 0.05", 0.016", 0.009" and 10 % over travel, 5 minutes a stage
        assertArrayEquals(new String[]{
                "@1 11 34 120000\r", "@1 11 29 80000\r", "@1 11 30 25600\r", "@1 11 31 15840\r", "@1 11 32 -1441\r",
                "@1 11 25 536870\r", "@1 11 26 171798\r", "@1 11 27 106300\r", "@1 11 28 134\r"},
                top.startDownFeed(new DownFeedSettings()));
    }
}
