package GardeZa;

import java.nio.charset.Charset;

/**
 * A command packet a MySQL client sends once the handshake is done: the 4-byte header (payload
 * length and sequence id), the command byte and its arguments, little-endian.
 */
class CommandPacket {
    private static final String[] COMMAND_NAMES = {
        "COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY", "COM_FIELD_LIST", "COM_CREATE_DB",
        "COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN", "COM_STATISTICS", "COM_PROCESS_INFO",
        "COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG", "COM_PING", "COM_TIME", "COM_DELAYED_INSERT",
        "COM_CHANGE_USER", "COM_BINLOG_DUMP", "COM_TABLE_DUMP", "COM_CONNECT_OUT",
        "COM_REGISTER_SLAVE", "COM_STMT_PREPARE", "COM_STMT_EXECUTE", "COM_STMT_SEND_LONG_DATA",
        "COM_STMT_CLOSE", "COM_STMT_RESET", "COM_SET_OPTION", "COM_STMT_FETCH"
    };

    private int command;
    private String argument;
    private long statementId;
    private int paramIndex;
    private byte[] payload;

    private CommandPacket(int command) {
        this.command = command;
    }

    /**
     * Null when the packet holds no command byte.
     */
    public static CommandPacket parse(byte[] packet, Charset charset) {
        if (packet == null || packet.length < 5) {
            return null;
        }
        CommandPacket result = new CommandPacket(packet[4] & 0xFF);
        int pos = 5;
        switch (result.command) {
            case 2:
            case 3:
            case 22:
                result.argument = new String(packet, pos, packet.length - pos, charset);
                break;
            case 4: {
                // the table name ends at a 0 byte; the column wildcard follows it
                int end = pos;
                while (end < packet.length && packet[end] != 0) {
                    end++;
                }
                result.argument = new String(packet, pos, end - pos, charset);
                break;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
                if (packet.length < pos + 4) {
                    throw new QueryException(MessageBundle2.format("The command '{0}' holds no statement id.", commandName(result.command)));
                }
                result.statementId = (packet[pos] & 0xFFL) | ((packet[pos + 1] & 0xFFL) << 8)
                        | ((packet[pos + 2] & 0xFFL) << 16) | ((packet[pos + 3] & 0xFFL) << 24);
                pos += 4;
                if (result.command == 24 && packet.length >= pos + 2) {
                    result.paramIndex = (packet[pos] & 0xFF) | ((packet[pos + 1] & 0xFF) << 8);
                    pos += 2;
                }
                result.payload = new byte[packet.length - pos];
                System.arraycopy(packet, pos, result.payload, 0, result.payload.length);
                break;
            default:
                result.payload = new byte[packet.length - pos];
                System.arraycopy(packet, pos, result.payload, 0, result.payload.length);
                break;
        }
        return result;
    }

    public static String commandName(int command) {
        if (command >= 0 && command < COMMAND_NAMES.length) {
            return COMMAND_NAMES[command];
        }
        return "COM_" + command;
    }

    public int getCommandType() {
        return command;
    }

    /**
     * The text argument of COM_INIT_DB, COM_QUERY, COM_FIELD_LIST and COM_STMT_PREPARE.
     */
    public String getArgument() {
        return argument;
    }

    public long getStatementId() {
        return statementId;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    /**
     * The bytes after the statement id (and, for COM_STMT_SEND_LONG_DATA, the parameter index).
     */
    public byte[] getData() {
        return payload;
    }
}
