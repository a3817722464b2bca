/*
 * Stand-in for the app's backend, which can't be had here: one Node server on loopback that
 * serves the HTTP paths (schema, register, donor search) and the socket.io events the app's own
 * calls use. It keeps users, donors, requests and revisions in memory while it runs, starting
 * from seed.json beside it.
 *
 *   node server.js [port]      (or BACKEND_PORT; default 3777)
 */
const http = require('http');
const path = require('path');
const seed = require(path.join(__dirname, 'seed.json'));

const port = Number(process.argv[2] || process.env.BACKEND_PORT || 3777);

const tables = JSON.parse(JSON.stringify(seed.data));
const users = JSON.parse(JSON.stringify(seed.users));
const requests = [];
const revisions = [];   // {id, tableName, crud, data}
const clients = new Map();   // socket id -> {socket, userId}

const now = () => Date.now();
users.forEach((u) => { u.createdAt = u.updatedAt = now(); });

const nextId = (rows) => rows.reduce((max, row) => Math.max(max, Number(row.id)), 0) + 1;
const byId = (rows, id) => rows.find((row) => String(row.id) === String(id));
const byName = (rows, name) => rows.find((row) => row.name === name);

function addRevision(tableName, crud, data) {
  const revision = {id: revisions.length + 1, tableName, crud, data: Object.assign({}, data)};
  revisions.push(revision);
  tables.revision.push({id: revision.id});
}

// The stored location of an area (by id or name), or else the one nearest to the point
function findLocation(areaIdOrName, latitude, longitude) {
  const area = byId(tables.area, areaIdOrName) || byName(tables.area, areaIdOrName);
  const inArea = tables.location.filter((l) => area && l.area === area.id);
  const candidates = inArea.length ? inArea : tables.location;
  if (latitude === undefined || latitude === null) return candidates[0];
  const d = (l) => Math.pow(l.latitude - latitude, 2) + Math.pow(l.longitude - longitude, 2);
  return candidates.reduce((best, l) => (d(l) < d(best) ? l : best));
}

function donorRowFor(user, location) {
  const bloodgroup = byName(tables.bloodgrp, user.bloodgroup);
  return {id: user.id, fullname: user.fullname, mobile: user.mobile,
    bloodgroup: bloodgroup ? bloodgroup.id : null, age: user.age, location: location.id};
}

function saveDonor(user, location) {
  const row = donorRowFor(user, location);
  const existing = byId(tables.donor, user.id);
  if (existing) {
    Object.assign(existing, row);
    addRevision('donor', 'update', row);
  } else {
    tables.donor.push(row);
    addRevision('donor', 'create', row);
  }
}

function register(body) {
  if (!body.fullname || !body.mobile) return {error: 1, message: 'fullname and mobile are required'};
  if (users.some((u) => u.mobile === String(body.mobile))) return {error: 1, message: 'mobile already registered'};
  const user = {id: nextId(users), mobile: String(body.mobile), fullname: body.fullname, email: body.email || '',
    age: body.age ? Number(body.age) : null, gender: body.gender || '', district: body.district || '',
    area: body.area || '', image: '', time: 0, createdAt: now(), updatedAt: now()};
  if (body.donor && body.bloodgroup) user.bloodgroup = body.bloodgroup;
  users.push(user);
  if (user.bloodgroup) saveDonor(user, findLocation(user.area, body.latitude, body.longitude));
  return {error: 0, result: user};
}

function socketOf(userId) {
  for (const client of clients.values()) {
    if (client.userId !== undefined && String(client.userId) === String(userId)) return client.socket.id;
  }
  return null;
}

function searchDonors(body) {
  const online = [];
  const offline = [];
  tables.donor.forEach((donor) => {
    const location = byId(tables.location, donor.location);
    const bloodgroup = byId(tables.bloodgrp, donor.bloodgroup);
    if (!location || !bloodgroup || bloodgroup.name !== body.bloodgroup) return;
    if (location.latitude < body.latmin || location.latitude > body.latmax) return;
    if (location.longitude < body.lonmin || location.longitude > body.lonmax) return;
    const user = byId(users, donor.id) || {};
    const socket = socketOf(donor.id);
    const found = {id: donor.id, fullname: donor.fullname, mobile: donor.mobile, bloodgroup: bloodgroup.name,
      age: donor.age, email: user.email || '', area: byId(tables.area, location.area).name,
      district: byId(tables.district, location.district).name, latitude: location.latitude,
      longitude: location.longitude, socket: socket || ''};
    (socket ? online : offline).push(found);
  });
  return {error: 0, result: {online, offline}};
}

function schema() {
  return Object.keys(seed.fields).map((tableName) => (
    {tableName, fields: seed.fields[tableName], data: tables[tableName]}));
}

function emitTo(userId, event, payload) {
  for (const client of clients.values()) {
    if (client.userId !== undefined && String(client.userId) === String(userId)) client.socket.emit(event, payload);
  }
}

const handlers = {
  '/socket/subscribe': () => {},
  '/socket/auth': (client, data) => {
    const user = users.find((u) => u.mobile === String(data.mobile));
    if (!user) return client.socket.emit('auth', {error: 1, message: 'unknown mobile'});
    client.userId = user.id;
    client.socket.emit('auth', {error: 0, result: user});
  },
  '/socket/sync': (client, data) => {
    const since = Number(data.revision) || 0;
    client.socket.emit('revision', {error: 0, result: revisions.filter((r) => r.id > since)});
  },
  '/socket/request': (client, data) => {
    const sender = byId(users, data.from_donor !== undefined ? data.from_donor : data.from_user);
    if (!sender) return client.socket.emit('request', {error: 1, message: 'unknown sender'});
    (data.to || []).forEach((to) => {
      const recipient = byId(users, to);
      if (!recipient) return;
      const request = {id: requests.length + 1, status: 'pending', createdAt: now(), time: data.time,
        message: data.message, bloodgroup: data.bloodgroup, place: data.place,
        from_donor: {id: sender.id, fullname: sender.fullname, mobile: sender.mobile},
        from_user: sender.id, to: recipient.id, donor_mobile: recipient.mobile};
      requests.push(request);
      emitTo(sender.id, 'request', {error: 0, result: request});
      emitTo(recipient.id, 'request', {error: 0, result: request});
    });
  },
  '/socket/request/update/status': (client, data) => {
    const request = byId(requests, data.reqId);
    if (!request) return client.socket.emit('request', {error: 1, message: 'unknown request'});
    request.status = data.status;
    emitTo(request.from_user, 'request', {error: 0, result: request});
    emitTo(request.to, 'request', {error: 0, result: request});
  },
  '/socket/profile': (client, data) => {
    const user = byId(users, data.id);
    if (!user) return client.socket.emit('profile', {error: 1, message: 'unknown user'});
    ['fullname', 'bloodgroup', 'area', 'time'].forEach((key) => {
      if (data[key] !== undefined) user[key] = data[key];
    });
    if (data.age !== undefined) user.age = Number(data.age);
    if (data.imageData !== undefined) user.image = data.imageData;
    user.updatedAt = now();
    if (user.bloodgroup) {
      const current = byId(tables.donor, user.id);
      const location = data.area !== undefined || !current ? findLocation(user.area) : byId(tables.location, current.location);
      saveDonor(user, location);
    }
    client.socket.emit('profile', {error: 0, result: user});
  },
  '/socket/location/update': (client, data) => {
    const user = byId(users, data.id);
    if (!user || !user.bloodgroup) return;
    const location = findLocation(data.area, Number(data.latitude), Number(data.longitude));
    user.area = byId(tables.area, location.area).name;
    saveDonor(user, location);
  },
};

function readBody(req, done) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    try {
      done(body ? JSON.parse(body) : {});
    } catch (e) {
      done(null);
    }
  });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const send = (status, payload) => {
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(payload));
  };
  if (req.method === 'GET' && url.pathname === '/schema/') return send(200, schema());
  if (req.method === 'POST' && (url.pathname === '/auth/register' || url.pathname === '/search/donors')) {
    return readBody(req, (body) => {
      if (!body) return send(400, {error: 1, message: 'body is not JSON'});
      send(200, url.pathname === '/auth/register' ? register(body) : searchDonors(body));
    });
  }
  if (!url.pathname.startsWith('/socket.io/')) send(404, {error: 1, message: 'not found'});
});

const io = require('socket.io')(server);
io.on('connection', (socket) => {
  const client = {socket};
  clients.set(socket.id, client);
  socket.on('post', (message) => {
    const handler = message && message.url && handlers[new URL(message.url, 'http://localhost').pathname];
    if (handler) handler(client, message.data || {});
  });
  socket.on('disconnect', () => clients.delete(socket.id));
});

server.listen(port, '127.0.0.1', () => console.log('backend stand-in listening on http://127.0.0.1:' + port));
