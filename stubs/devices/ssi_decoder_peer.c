/*
 * Stand-in for the serial barcode decoder that the scanner library (com.talvolia) talks to over a
 * serial port. It opens a pseudo-terminal, puts it in raw mode, prints the slave's path on stdout
 * (and links it to LINK when given) and then answers the host's SSI frames the way a decoder does:
 *   frame = length, opcode, source (4 host, 0 decoder), status, data..., 2-byte two's-complement
 *   checksum of all bytes before it (the length counts all but the checksum).
 *   0xA3 revision request   -> 0xA4 revision reply (REVISION text)
 *   0xD3 capabilities       -> 0xD4 capabilities reply (baud rates, parity, option, opcodes)
 *   0xC7 parameter request  -> 0xC6 parameter send (beep 0xFF, then number/value of each asked one)
 *   0xC6 parameter send     -> stores the values, 0xD0 ack; 0xC8 defaults -> forgets them, ack
 *   0xE4 start decoding     -> ack, then after 300 ms the read code as raw bytes (CODE + CR LF)
 *   0xEB sleep              -> ack, then no answer until a 0x00 wake-up byte where a frame would start
 *   0xC4 0xC5 0xE5 0xE6 0xE7 0xE8 0xE9 0xEA -> ack; any other opcode -> 0xD1 nak (cause 2)
 *   a frame with a wrong checksum -> 0xD1 nak (cause 1, resend)
 * Usage: ssi_decoder_peer [LINK] [CODE] [REVISION]. It ends with its parent process or on SIGTERM.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define MAX_PARAMS 64

static int master;
static int paramIds[MAX_PARAMS], paramValues[MAX_PARAMS], paramCount;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void send_frame(int opcode, const unsigned char *data, int length)
{
    unsigned char frame[300];
    int n = 0, sum = 0;
    frame[n++] = (unsigned char) (4 + length);
    frame[n++] = (unsigned char) opcode;
    frame[n++] = 0; /* source: decoder */
    frame[n++] = 0; /* status */
    memcpy(frame + n, data, length);
    n += length;
    for (int i = 0; i < n; i++) {
        sum += frame[i];
    }
    sum = (0x10000 - (sum & 0xFFFF)) & 0xFFFF;
    frame[n++] = (unsigned char) (sum >> 8);
    frame[n++] = (unsigned char) sum;
    if (write(master, frame, n) != n) {
        perror("write");
    }
}

static void send_nak(int cause)
{
    unsigned char c = (unsigned char) cause;
    send_frame(0xD1, &c, 1);
}

static int param_index(int id)
{
    for (int i = 0; i < paramCount; i++) {
        if (paramIds[i] == id) {
            return i;
        }
    }
    return -1;
}

/* Parameter numbers 0xF0..0xF2 take the next byte as their low byte. */
static int read_param_id(const unsigned char *data, int length, int *pos)
{
    int id = data[(*pos)++];
    if (id >= 0xF0 && id <= 0xF2 && *pos < length) {
        id = (id << 8) | data[(*pos)++];
    }
    return id;
}

static void store_params(const unsigned char *data, int length)
{
    int pos = 1; /* data[0] is the beep code */
    while (pos < length) {
        int id = read_param_id(data, length, &pos);
        if (pos >= length) {
            break;
        }
        int i = param_index(id);
        if (i < 0 && paramCount < MAX_PARAMS) {
            i = paramCount++;
            paramIds[i] = id;
        }
        if (i >= 0) {
            paramValues[i] = data[pos];
        }
        pos++;
    }
}

static void reply_params(const unsigned char *data, int length)
{
    unsigned char out[256];
    int n = 0, pos = 0;
    out[n++] = 0xFF; /* no beep */
    while (pos < length && n < 250) {
        int id = read_param_id(data, length, &pos);
        int i = param_index(id);
        if (id > 0xFF) {
            out[n++] = (unsigned char) (id >> 8);
        }
        out[n++] = (unsigned char) id;
        out[n++] = (unsigned char) (i < 0 ? 0 : paramValues[i]);
    }
    send_frame(0xC6, out, n);
}

int main(int argc, char **argv)
{
    const char *link = argc > 1 ? argv[1] : NULL;
    const char *code = argc > 2 ? argv[2] : "4006381333931";
    const char *revision = argc > 3 ? argv[3] : "PEER-1.0 SSI stand-in decoder";
    unsigned char buffer[1024];
    int used = 0, asleep = 0;
    long long codeAt = -1;

    prctl(PR_SET_PDEATHSIG, SIGTERM);
    master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
        perror("posix_openpt");
        return 1;
    }
    const char *slaveName = ptsname(master);
    /* The peer keeps a slave descriptor open: the line stays raw and up while hosts come and go. */
    int slave = open(slaveName, O_RDWR | O_NOCTTY);
    struct termios tio;
    if (slave < 0 || tcgetattr(slave, &tio) != 0) {
        perror("slave");
        return 1;
    }
    cfmakeraw(&tio);
    cfsetspeed(&tio, B9600);
    tcsetattr(slave, TCSANOW, &tio);
    if (link != NULL) {
        unlink(link);
        if (symlink(slaveName, link) != 0) {
            perror("symlink");
            return 1;
        }
    }
    printf("%s\n", slaveName);
    fflush(stdout);

    for (;;) {
        struct pollfd pfd = { master, POLLIN, 0 };
        int timeout = codeAt < 0 ? -1 : (int) (codeAt - now_ms() > 0 ? codeAt - now_ms() : 0);
        int ready = poll(&pfd, 1, timeout);
        if (codeAt >= 0 && now_ms() >= codeAt) {
            char line[512];
            int n = snprintf(line, sizeof line, "%s\r\n", code);
            codeAt = -1;
            if (write(master, line, n) != n) {
                perror("write");
            }
        }
        if (ready <= 0 || !(pfd.revents & POLLIN)) {
            continue;
        }
        int got = read(master, buffer + used, sizeof buffer - used);
        if (got <= 0) {
            continue;
        }
        used += got;
        for (;;) {
            if (used == 0) {
                break;
            }
            if (asleep && buffer[0] == 0x00) { /* wake-up byte where a frame would start */
                memmove(buffer, buffer + 1, --used);
                asleep = 0;
                continue;
            }
            int length = buffer[0];
            if (length < 4) { /* no frame starts here: skip the byte */
                memmove(buffer, buffer + 1, --used);
                continue;
            }
            if (used < length + 2) {
                break;
            }
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += buffer[i];
            }
            int checksum = (buffer[length] << 8) | buffer[length + 1];
            int opcode = buffer[1];
            unsigned char *data = buffer + 4;
            int dataLength = length - 4;
            if (asleep) {
                /* asleep: frames go unanswered */
            } else if (((sum + checksum) & 0xFFFF) != 0) {
                send_nak(1);
            } else if (opcode == 0xA3) {
                send_frame(0xA4, (const unsigned char *) revision, strlen(revision));
            } else if (opcode == 0xD3) {
                const unsigned char caps[] = { 0x00, 0x3F, 0x01, 0x00,
                        0xA3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xD3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA, 0xEB };
                send_frame(0xD4, caps, sizeof caps);
            } else if (opcode == 0xC7) {
                reply_params(data, dataLength);
            } else if (opcode == 0xC6 || opcode == 0xC8 || opcode == 0xE4 || opcode == 0xEB
                    || opcode == 0xC4 || opcode == 0xC5 || (opcode >= 0xE5 && opcode <= 0xEA)) {
                if (opcode == 0xC6) {
                    store_params(data, dataLength);
                } else if (opcode == 0xC8) {
                    paramCount = 0;
                } else if (opcode == 0xE4) {
                    codeAt = now_ms() + 300;
                } else if (opcode == 0xE5) {
                    codeAt = -1;
                }
                send_frame(0xD0, NULL, 0);
                asleep = opcode == 0xEB;
            } else {
                send_nak(2);
            }
            used -= length + 2;
            memmove(buffer, buffer + length + 2, used);
        }
    }
}
