// Stand-in for Eventor's Sync Gateway and image host, for tests and demos. Not a real Sync Gateway:
// express-pouchdb speaks the CouchDB replication protocol that Couchbase Lite 1.4.1 uses.
//  * 127.0.0.1:4984  HTTPS with the certificate in tls/ (made by start.sh): database "production", in
//    memory, seeded from data.js; HTTP basic auth mobileUser / SYNC_GATEWAY_PASSWORD; filter
//    sync_gateway/bychannel (channels as in Sync Gateway).
//  * 127.0.0.1:80    GET /images/<imageId> (generated placeholder PNGs), GET /ui (reachability probe).
// Env: SG_TODAY=yyyy-mm-dd moves the data's start day (default: today's UTC date).
'use strict';
const fs = require('fs');
const https = require('https');
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const zlib = require('zlib');
const PouchDB = require('pouchdb-core').plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce')).plugin(require('pouchdb-replication'));

const HOST = '127.0.0.1', DB_NAME = 'production', USER = 'mobileUser', PASSWORD = 'SYNC_GATEWAY_PASSWORD';
const today = process.env.SG_TODAY || new Date().toISOString().slice(0, 10);
if (!/^\d{4}-\d\d-\d\d$/.test(today) || isNaN(Date.parse(today))) {
  console.error(`SG_TODAY must be yyyy-mm-dd, got "${today}"`);
  process.exit(2);
}
const docs = require('./data')(today);

// Sync Gateway's channel filter: keep documents whose `channels` meet the requested (comma-separated) ones.
const syncDesign = { _id: '_design/sync_gateway', filters: { bychannel: String(function (doc, req) {
  var wanted = String(req.query.channels || '').split(',');
  return (doc.channels || []).some(function (c) { return wanted.indexOf(c) !== -1; });
}) } };

function basicAuth(req, res, next) {
  const m = /^Basic\s+(\S+)/i.exec(req.get('authorization') || '');
  if (m && Buffer.from(m[1], 'base64').toString() === `${USER}:${PASSWORD}`) return next();
  res.set('WWW-Authenticate', 'Basic realm="Sync Gateway"')
    .status(401).json({ error: 'Unauthorized', reason: 'Login required' });
}

// express-pouchdb ignores a POST _changes body; Couchbase Lite puts `channels` (and maybe feed, since,
// filter, heartbeat...) there. Copy them into the query, which the filter reads as req.query.
function changesBodyToQuery(req, res, next) {
  for (const [k, v] of Object.entries(req.body || {})) {
    if (v !== null && v !== undefined && !(k in req.query)) req.query[k] = v;
  }
  next();
}

// Tiny PNG writer: an RGB image with one filled circle or square on a plain background.
function png(w, h, fg, bg, circle) {
  const raw = Buffer.alloc((w * 3 + 1) * h), r = Math.min(w, h) * 0.35;
  for (let y = 0; y < h; y++) {
    for (let x = 0; x < w; x++) {
      const dx = x + 0.5 - w / 2, dy = y + 0.5 - h / 2;
      const inside = circle ? dx * dx + dy * dy <= r * r : Math.abs(dx) <= r && Math.abs(dy) <= r;
      (inside ? fg : bg).copy(raw, y * (w * 3 + 1) + 1 + x * 3);
    }
  }
  const chunk = (type, data) => {
    const b = Buffer.alloc(data.length + 12);
    b.writeUInt32BE(data.length);
    b.write(type, 4, 'latin1');
    data.copy(b, 8);
    b.writeUInt32BE(zlib.crc32(b.subarray(4, data.length + 8)), data.length + 8);
    return b;
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w);
  ihdr.writeUInt32BE(h, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const hsl = (h, s, l) => Buffer.from([0, 8, 4].map(n => {
  const k = (n + h / 30) % 12;
  return Math.round(255 * (l - s * Math.min(l, 1 - l) * Math.max(-1, Math.min(k - 3, 9 - k, 1))));
}));

// One image per imageId in the data (cacheable, so the app can fetch them ahead): distinct hues, circles and squares alternating; floor plans 400x300.
const images = new Map();
docs.filter(d => d.imageId).forEach((d, i) => {
  const [w, h] = d.type === 'Map' ? [400, 300] : [120, 120];
  images.set(d.imageId, png(w, h, hsl((i * 137.5) % 360, 0.65, 0.5), hsl(0, 0, 0.95), i % 2 === 0));
});

async function main() {
  const MemPouch = PouchDB.defaults({ adapter: 'memory' });
  const pouchApp = expressPouchDB({ mode: 'minimumForPouchDB' });
  await pouchApp.setPouchDB(MemPouch); // installs allDbs first, so the new db is listed
  const db = new MemPouch(DB_NAME);
  await db.bulkDocs([syncDesign, ...docs]);

  const sg = express();
  sg.use(basicAuth);
  sg.post(`/${DB_NAME}/_changes`, express.json({ type: () => true }), changesBodyToQuery);
  sg.use(pouchApp);

  const web = express();
  web.get(/^\/ui(\/.*)?$/, (req, res) => res.type('html').send('<html><body>Eventor stand-in</body></html>'));
  web.get('/images/:id', (req, res) => {
    const image = images.get(req.params.id.replace(/\.png$/, ''));
    if (image) res.type('png').set('Cache-Control', 'max-age=86400').send(image); else res.status(404).send('no such image');
  });

  const tls = { key: fs.readFileSync(`${__dirname}/tls/key.pem`), cert: fs.readFileSync(`${__dirname}/tls/cert.pem`) };
  await Promise.all([[https.createServer(tls, sg), 4984], [web, 80]].map(([app, port]) => new Promise((resolve, reject) =>
    app.listen(port, HOST, resolve).on('error', reject))));
  console.log(`stand-in Sync Gateway on https://${HOST}:4984/${DB_NAME} (${docs.length} docs, day ${today});` +
    ` image host on http://${HOST}:80; images: ${[...images.keys()].join(' ')}`);
}

main().catch(err => { console.error(err); process.exit(1); });
