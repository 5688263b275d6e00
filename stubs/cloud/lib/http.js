// Stand-in for the Puru cloud (stubs/cloud): the small HTTP server and router that every
// stand-in endpoint is mounted on. Not the real cloud.
'use strict';

const http = require('node:http');
const zlib = require('node:zlib');

/**
 * A route is "METHOD /path/:param/*rest". Handlers get (req, res) with req.params, req.query,
 * req.body (a Buffer) and req.json() (the body parsed, or null), and answer with send()/json().
 */
function createApp() {
  const routes = [];

  function route(method, pattern, handler) {
    const names = [];
    const source = pattern.split('/').map((part) => {
      if (part.startsWith(':')) { names.push(part.slice(1)); return '([^/]+)'; }
      if (part.startsWith('*')) { names.push(part.slice(1)); return '(.+)'; }
      return part.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    }).join('/');
    routes.push({ method, regex: new RegExp(`^${source}$`), names, handler });
  }

  async function handle(req, res) {
    const url = new URL(req.url, 'http://stand-in');
    const chunks = [];
    for await (const chunk of req) chunks.push(chunk);
    req.body = Buffer.concat(chunks);
    // Google's Java clients gzip their upload bodies.
    if (/gzip/i.test(req.headers['content-encoding'] || '')) {
      try {
        req.body = zlib.gunzipSync(req.body);
      } catch {
        return json(res, 400, { error: { code: 400, message: 'body is not gzip' } });
      }
    }
    req.query = Object.fromEntries(url.searchParams);
    req.json = () => {
      if (req.body.length === 0) return null;
      try { return JSON.parse(req.body.toString('utf8')); } catch { return null; }
    };
    for (const r of routes) {
      const m = r.method === req.method && r.regex.exec(url.pathname);
      if (!m) continue;
      req.params = Object.fromEntries(r.names.map((n, i) => [n, decodeURIComponent(m[i + 1])]));
      try {
        await r.handler(req, res);
      } catch (err) {
        console.error(`[stand-in] ${req.method} ${url.pathname} failed:`, err);
        if (!res.headersSent) json(res, 500, { error: { code: 500, message: String(err.message || err) } });
      }
      return;
    }
    json(res, 404, { error: { code: 404, message: `stand-in has no ${req.method} ${url.pathname}` } });
  }

  const server = http.createServer((req, res) => { handle(req, res); });

  function listen(port, host) {
    return new Promise((resolve, reject) => {
      server.once('error', reject);
      server.listen(port, host, () => resolve(server.address().port));
    });
  }

  return { route, listen, close: () => server.close() };
}

function send(res, status, body, contentType = 'text/plain; charset=utf-8') {
  res.writeHead(status, { 'Content-Type': contentType });
  res.end(body);
}

function json(res, status, value) {
  send(res, status, JSON.stringify(value), 'application/json; charset=utf-8');
}

/** Form fields of an application/x-www-form-urlencoded body. */
function form(req) {
  return Object.fromEntries(new URLSearchParams(req.body.toString('utf8')));
}

module.exports = { createApp, send, json, form };
