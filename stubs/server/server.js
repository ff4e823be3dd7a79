/*
 * Stand-in for the user's home server (signalling), which is not available here: a Socket.IO
 * server over HTTPS on loopback that does what the app's calls imply. It keeps the channels with
 * the people in each, answers room:join and room:leave, tells the others of a join, a state and a
 * leave, acknowledges connection:ping and probes every client with admin:probe.
 * Settings (environment): PORT (8443), CERT and KEY (PEM files), CHANNELS ("id:name,..."),
 * MEDIA_URL (the media address a join gets; wss://localhost:PORT by default) and ICE_SERVERS
 * (a JSON list of {urls, username, credential}; none by default).
 */
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8443);
const mediaUrl = process.env.MEDIA_URL || `wss://localhost:${port}`;
const iceServers = JSON.parse(process.env.ICE_SERVERS || '[]');
const channels = (process.env.CHANNELS || 'lobby:Общий,games:Игры').split(',').map((entry) => {
  const [id, name] = entry.split(':');
  return { id, name, people: [] };
});

const server = https.createServer({ cert: fs.readFileSync(process.env.CERT), key: fs.readFileSync(process.env.KEY) });
const io = new Server(server);
const list = () => channels.map(({ id, name, people }) => ({ id, name, count: people.length }));

io.on('connection', (socket) => {
  let channel = null;
  let self = null;
  socket.emit('room:list', list());
  socket.emit('admin:probe', () => console.log(`admin:probe acknowledged by ${socket.id}`));

  const leave = () => {
    if (!channel) return;
    channel.people = channel.people.filter((person) => person !== self);
    socket.leave(channel.id);
    socket.to(channel.id).emit('peer:left', self.id);
    channel = null;
    self = null;
    io.emit('room:list', list());
  };

  socket.on('room:join', (data, ack) => {
    if (typeof ack !== 'function') return;
    const name = String((data && data.name) || '').trim();
    const target = channels.find((item) => data && item.id === data.roomId);
    const error = !name ? 'Нужно имя'
      : !target ? 'Такого канала нет'
      : data.mediaProtocol !== 'sfu-v1' ? 'Сервер не знает этот протокол медиа'
      : channel ? 'Ты уже в канале' : null;
    if (error) return ack({ ok: false, error });
    const peers = target.people.slice();
    self = { id: socket.id, name, muted: Boolean(data.muted), camera: false, sharing: false };
    channel = target;
    target.people.push(self);
    socket.join(target.id);
    socket.to(target.id).emit('peer:joined', self);
    ack({ ok: true, self, peers, media: { url: mediaUrl, token: crypto.randomBytes(16).toString('hex'), iceServers } });
    io.emit('room:list', list());
  });
  socket.on('room:leave', leave);
  socket.on('disconnect', leave);
  socket.on('peer:state', (data) => {
    if (!self || !data) return;
    Object.assign(self, { muted: Boolean(data.muted), camera: Boolean(data.camera), sharing: Boolean(data.sharing) });
    socket.to(channel.id).emit('peer:state', self);
  });
  socket.on('connection:ping', (ack) => typeof ack === 'function' && ack());
});

server.listen(port, '127.0.0.1', () => console.log(`HomeSpeak stand-in server on https://localhost:${port}`));
