// The WebDAV server of the tests and the start command: npm's webdav-server serving FOLDER on
// 127.0.0.1:PORT (0: any free port) to USER with PASSWORD (HTTP Basic). Prints "listening PORT".
// Usage: node scripts/webdav/server.js FOLDER PORT USER PASSWORD
const webdav = require('webdav-server').v2;
const [folder, port, user, password] = process.argv.slice(2);
const users = new webdav.SimpleUserManager();
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(users.addUser(user, password, false), '/', ['all']);
const server = new webdav.WebDAVServer({
    hostname: '127.0.0.1',
    port: Number(port),
    requireAuthentification: true,
    httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'kiosk'),
    privilegeManager: privileges,
    rootFileSystem: new webdav.PhysicalFileSystem(folder),
});
server.start((http) => console.log('listening ' + http.address().port));
